/*
 * Collects a maintenance reminder for one part of one vehicle, due by date, by distance, or both,
 * and saves it through the app session. onCreate reads the part id, vehicle id and part name from
 * the arguments and caches the activity and AppData. bindViews needs that cached state when
 * onCreateView inflates the layout and builds a two-line title. The checkboxes switch the date and
 * distance fields and their flags, and the date field opens DatePickerFragment to fill its text
 * and millis tag. OK validates the input, converts miles when needed, calls updateMaintenancePart,
 * and dismisses the dialog.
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

/**
 * This class handle the oil reminder form when user want to remind other problem
 * - U can add some conditions to schedule the maintenance.
 * - Press ok button to apply this reminder
 * - Select date by pressing date field.
 */
public class PartsReminderFragment extends DialogFragment {

    private android.support.v7.app.AppCompatActivity activity;
    private AppData appData;

    /**
     * Both ids are longs and are passed unchanged to updateMaintenancePart.
     */
    private long partId;// id of parts
    private long vehicleId;// id of vehicle
    private String partName;

    private TextView titleView, dateView;

    private CheckBox dateCheckBox, kmCheckBox;

    private Button okButton;

    private EditText kmEditText;

    /**
     * These follow the checkboxes only after a toggle; bindViews never reads the boxes' starting
     * states, so until then the date counts as checked and the distance as unchecked.
     */
    private boolean kmChecked = false;
    private boolean dateChecked = true;

    /**
     * setRetainInstance keeps this object across activity recreation; the ids and the part name
     * travel in the arguments bundle, not in fields.
     */
    public static PartsReminderFragment newInstance(String partName, long partId, long vehicleId) {
        PartsReminderFragment fragment = new PartsReminderFragment();
        fragment.setRetainInstance(true);

        Bundle bundle = new Bundle();
        bundle.putLong("idparts", partId);
        bundle.putLong("idvec", vehicleId);
        bundle.putString("nameparts", partName);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Uses the same view ids as the oil reminder, so layout_popup_remind_parts has to define each
     * of them for these lookups to find views.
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
        // The title is the label, a line break and then the part name; a null name would appear as
        // the text null through string concatenation.
        String tempTitle = getString(R.string.label_remind_parts) + "\n" + partName;
        titleView.setText(tempTitle);

        okButton = (Button) rootView.findViewById(R.id.id_btn_ok);
        okButton.setOnClickListener(okClickListener);
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking also blanks the hint so the disabled field looks empty. Any typed text
            // remains but is ignored on OK because the flag is false.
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
            if (v == dateView) {
                DriverUtils.logInfo("click to choose Date");
                // The picker writes the chosen date into dateView's text and its
                // R.id.TAG_CHOOSE_DATE tag, which the OK handler reads later.
                DatePickerFragment datePicker = DatePickerFragment.newInstance(dateView);
                datePicker.show(activity.getSupportFragmentManager(), "reminddate");
            } else if (v == kmEditText) {
                DriverUtils.logInfo("click to choose KM");
            }
        }
    };

    private View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The button is re-enabled on each error path below, so only a successful pass leaves
            // it disabled until the dialog closes.
            v.setEnabled(false);

            // Error messages are joined one per line and trimmed before display; with both boxes
            // checked and both fields empty, the user sees both messages at once.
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
                        .show(activity.getSupportFragmentManager(), "msgerror");
                v.setEnabled(true);

            } else {
                long chooseTime = 0;
                if (dateChecked) {
                    // A non-empty date field is taken as proof that a date was picked, so this tag
                    // holds the Long millis that DatePickerFragment set.
                    chooseTime = (Long) dateView.getTag(R.id.TAG_CHOOSE_DATE);
                }

                // An unchecked condition is sent as 0.
                double choosenKmValue = 0.0;
                if (kmChecked) {
                    try {
                        // Text that does not parse is refused with the km error, and nothing is
                        // saved.
                        choosenKmValue = Double.parseDouble(kmEditText.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        MessageDialog
                                .newTextMessage(R.string.app_name, getString(R.string.msg_error_checkKM))
                                .show(activity.getSupportFragmentManager(), "msgerror");
                        v.setEnabled(true);
                        return;
                    }
                }

                // With neither box checked nothing is saved and no message appears, yet the dialog
                // still closes.
                if (dateChecked || kmChecked) {

                    // Distances are passed on in kilometres, so with distance unit 2 the entry is
                    // read as miles and converted first.
                    if (appData.getDistanceUnit() == 2) {// is mile
                        // Distances are always stored in kilometres, so a miles entry is converted
                        // here before it is logged and saved.
                        choosenKmValue = DriverUtils.milesToKm(choosenKmValue);
                    }

                    DriverUtils.logInfo("Update reminder Part is ");
                    DriverUtils.logError("idvec = [" + vehicleId + "]");
                    DriverUtils.logError("remindDate = [" + chooseTime + "]");
                    DriverUtils.logError("km = [" + choosenKmValue + "]");
                    DriverUtils.logError("idParts = [" + partId + "]");

                    // Only a positive result shows the success toast; 0 or less is just logged,
                    // and the dialog closes in both cases.
                    long result = appData.getSession().updateMaintenancePart(vehicleId, chooseTime, choosenKmValue, partId);

                    if (result > 0) {
                        Toast.makeText(activity, getString(R.string.msg_notice_schedule_success), Toast.LENGTH_SHORT).show();
                    } else {
                        DriverUtils.logError("Result == 0");
                    }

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

        View rootView = inflater.inflate(R.layout.layout_popup_remind_parts, container);
        bindViews(rootView);
        return rootView;
    }

    /**
     * This runs before onCreateView, so activity, appData and the argument fields are ready when
     * bindViews reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (android.support.v7.app.AppCompatActivity) this.getActivity();

        appData = (AppData) activity.getApplicationContext();

        Bundle arg = getArguments();
        partId = arg.getLong("idparts");
        vehicleId = arg.getLong("idvec");
        partName = arg.getString("nameparts");
    }
}
