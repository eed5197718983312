package dvms.driverplus.model;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Groups the digits of a typed number with ',' in threes ("1234567.5" shows as "1,234,567.5"),
 * leaving the decimals as typed. Callers strip the commas before parsing.
 */
public class NumberFormatWatcher implements TextWatcher {

    private final EditText editText;
    private boolean formatting;

    public NumberFormatWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // setText below calls back here; that call has nothing left to do.
        if (formatting) {
            return;
        }
        String plain = s.toString().replace(",", "");
        int dot = plain.indexOf('.');
        String whole = dot < 0 ? plain : plain.substring(0, dot);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            if (i > 0 && (whole.length() - i) % 3 == 0) {
                text.append(',');
            }
            text.append(whole.charAt(i));
        }
        if (dot >= 0) {
            text.append(plain.substring(dot));
        }
        if (!text.toString().equals(s.toString())) {
            formatting = true;
            editText.setText(text);
            editText.setSelection(text.length());
            formatting = false;
        }
    }
}
