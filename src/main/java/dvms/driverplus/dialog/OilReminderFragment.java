/*
 * Collects an oil-change reminder for one vehicle, due by date, by distance, or both, and saves it
 * through the app session. onCreate reads the title and vehicle id from the arguments and caches
 * the activity and the AppData application object. bindViews needs that cached state when
 * onCreateView inflates the layout. The checkboxes toggle the date and distance fields and their
 * flags, and tapping the date field opens DatePickerFragment, which fills that field and its
 * millis tag. The OK button validates the input, converts miles to kilometres when needed, calls
 * updateMaintenanceOil and dismisses the dialog.
 */
package dvms.driverplus.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dvms.driverplus.R;
import dvms.driverplus.model.AppData;
import dvms.driverplus.util.DriverUtils;

public class OilReminderFragment extends DialogFragment {

    private String title;
    private int vehicleId;
    private android.support.v7.app.AppCompatActivity activity;
    private AppData appData;

    private TextView titleView, dateView;

    private CheckBox dateCheckBox, kmCheckBox;

    private Button okButton;

    private EditText kmEditText;

    /**
     * These track the checkboxes only after a box is toggled; bindViews does not read the boxes'
     * starting states, so until then the date counts as checked and the distance as unchecked.
     */
    private boolean kmChecked = false;
    private boolean dateChecked = true;

    /**
     * setRetainInstance keeps this object across activity recreation; the title and vehicle id
     * travel in the arguments bundle.
     */
    public static OilReminderFragment newInstance(String title, int vehicleId) {
        OilReminderFragment fragment = new OilReminderFragment();
        fragment.setRetainInstance(true);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("idvec", vehicleId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * appData must already be set here, which onCreate does before onCreateView runs.
     */
    private void bindViews(View rootView) {
        dateCheckBox = (CheckBox) rootView.findViewById(R.id.oil_check_date);
        kmCheckBox = (CheckBox) rootView.findViewById(R.id.oil_check_km);

        dateCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        kmCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        dateView = (TextView) rootView.findViewById(R.id.oil_reminder_ed_date);
        dateView.setOnClickListener(dateClickListener);
        kmEditText = (EditText) rootView.findViewById(R.id.oil_reminder_ed_km);

        // Distance unit 1 labels the distance in kilometres and 2 in miles. Any other value keeps
        // the layout's own text.
        if (appData.getDistanceUnit() == 1) {
            kmCheckBox.setText(R.string.label_remind_follow_km);
            kmEditText.setHint(R.string.label_remind_km);
        } else if (appData.getDistanceUnit() == 2) {
            kmCheckBox.setText(R.string.label_remind_follow_mile);
            kmEditText.setHint(R.string.label_remind_miles);
        }

        titleView = (TextView) rootView.findViewById(R.id.popup_title);
        titleView.setText(title);

        okButton = (Button) rootView.findViewById(R.id.id_btn_ok);
        okButton.setOnClickListener(okClickListener);
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking also blanks the hint so the disabled field looks empty. Any typed text
            // stays in place but is ignored on OK because the flag is false.
            if (buttonView == dateCheckBox) {
                dateChecked = isChecked;
                if (isChecked) {
                    dateView.setEnabled(true);
                    dateView.setHint(R.string.label_remind_date);
                } else {
                    dateView.setEnabled(false);
                    dateView.setHint("");
                }
            } else if (buttonView == kmCheckBox) {
                kmChecked = isChecked;
                if (isChecked) {
                    kmEditText.setEnabled(true);
                    if (appData.getDistanceUnit() == 1) {
                        kmEditText.setHint(R.string.label_remind_km);
                    } else {
                        if (appData.getDistanceUnit() == 2) {
                            kmEditText.setHint(R.string.label_remind_miles);
                        } else {
                            // With any other distance unit the field is enabled but keeps its
                            // current hint.
                            return;
                        }
                    }

                } else {
                    kmEditText.setEnabled(false);
                    kmEditText.setHint("");
                }
            }
        }
    };

    private View.OnClickListener dateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // DatePickerFragment writes the chosen date straight into dateView's text and its
            // R.id.TAG_CHOOSE_DATE tag.
            if (v == dateView) {
                DriverUtils.logInfo("click to choose Date");
                final DatePickerFragment datePicker = DatePickerFragment
                        .newInstance(dateView);
                datePicker.show(activity.getSupportFragmentManager(), "reminddate");
            } else if (v == kmEditText) {
                DriverUtils.logInfo("click to choose KM");
            }

        }
    };

    private View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The button stays disabled while input is handled and is enabled again on each error
            // path, so a second tap cannot save twice.
            v.setEnabled(false);

            // Messages are collected one per line, and trim drops the trailing newline before they
            // are shown. With both boxes checked and both fields empty, both messages appear in
            // one dialog.
            String error = "";

            if (dateChecked) {
                if (dateView.getText().toString().equalsIgnoreCase("")) {
                    error += getString(R.string.msg_error_checkDate) + "\n";
                }
            }

            if (kmChecked) {
                if (kmEditText.getText().toString().equalsIgnoreCase("")) {
                    error += getString(R.string.msg_error_checkKM) + "\n";
                }
            }

            if (!error.equalsIgnoreCase("")) {
                MessageDialog
                        .newTextMessage(R.string.app_name, error.trim())
                        .show(activity.getSupportFragmentManager(),
                                "msgerror");
                v.setEnabled(true);

            } else {
                // A non-empty date field is taken to mean a date was picked, so its tag holds the
                // Long millis set by DatePickerFragment.
                long choosenTime = 0;
                if (dateChecked) {
                    choosenTime = (Long) dateView
                            .getTag(R.id.TAG_CHOOSE_DATE);
                }

                // An unchecked condition is passed on as 0 for both time and distance.
                double choosenKmValue = 0.0;
                if (kmChecked) {
                    // Text that does not parse is refused with the km error, and nothing is saved.
                    try {
                        choosenKmValue = Double.parseDouble(kmEditText
                                .getText().toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                        MessageDialog
                                .newTextMessage(R.string.app_name, getString(R.string.msg_error_checkKM))
                                .show(activity.getSupportFragmentManager(), "msgerror");
                        v.setEnabled(true);
                        return;
                    }

                }

                // With both boxes unchecked nothing is saved and no message is shown, but the
                // dialog still closes.
                if (dateChecked || kmChecked) {

                    // Distances are passed on in kilometres, so with distance unit 2 the entry is
                    // read as miles and converted first.
                    if (appData.getDistanceUnit() == 2) {// is mile
                        choosenKmValue = DriverUtils.milesToKm(choosenKmValue);
                    }

                    DriverUtils.logInfo("Update reminder is ");

                    // The time is in milliseconds and the distance is in kilometres at this point,
                    // whichever unit was typed.
                    appData.getSession().updateMaintenanceOil(vehicleId, choosenTime, choosenKmValue);

                    Toast.makeText(activity, getString(R.string.msg_notice_schedule_success), Toast.LENGTH_SHORT).show();

                }
                getDialog().dismiss();
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().setCanceledOnTouchOutside(false);

        View rootView = inflater.inflate(R.layout.layout_popup_remind_oil,
                container);

        bindViews(rootView);
        return rootView;
    }

    /**
     * This runs before onCreateView, so the activity, AppData and arguments are ready when
     * bindViews uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (android.support.v7.app.AppCompatActivity) this.getActivity();

        appData = (AppData) activity.getApplicationContext();

        Bundle arg = getArguments();
        title = arg.getString("title");
        vehicleId = arg.getInt("idvec");

    }
}
