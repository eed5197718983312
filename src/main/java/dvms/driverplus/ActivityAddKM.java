/*
 * Records a new odometer reading for a vehicle. The vehicle comes from the application's current
 * index at start-up or from a chooser dialog that calls back onVehicleChosen, and either way its
 * id is kept as a tag on chooseVehicleView for okClickListener to read. The OK handler validates
 * the entry and converts miles to km when the distance unit is 2. It saves the entry only if it
 * exceeds the stored reading, then checks maintenance, oil and part states to pick the message
 * shown. updateKmDisplay shows the stored reading in the chosen unit, and a layout listener tracks
 * a keyboardShown flag from the root view's height.
 */
package dvms.driverplus;

import ads.lib.AdsSmall;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.dialog.VehicleChooserDialog;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.listener.UiUpdateListener;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Member;
import dvms.driverplus.util.DriverUtils;

import java.util.Calendar;

public class ActivityAddKM extends AppCompatActivity implements UiUpdateListener {
    private TextView currentKmText;
    private EditText kmEditText;
    private Button okButton;
    /**
     * The application object, cast to AppData, which supplies the distance unit and the current
     * vehicle index.
     */
    private AppData appData;
    private DriverDatabase dataHelper;
    private TextView chooseVehicleView;
    private View.OnClickListener chooseVehicleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VehicleChooserDialog fragment = VehicleChooserDialog.newInstance();
            fragment.setListener(ActivityAddKM.this);
            // This activity is the dialog's listener, so the pick comes back through
            // onVehicleChosen.
            fragment.show(ActivityAddKM.this.getSupportFragmentManager(), "dialogchoosevec");

        }
    };
    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button is disabled at once to block repeat taps. It is enabled again on a
            // validation error or a rejected reading, but stays disabled after a successful save.
            v.setEnabled(false);

            if (dataHelper == null) {
                dataHelper = new DriverDatabase(ActivityAddKM.this);
            }

            String newKm = ActivityAddKM.this.kmEditText.getText().toString();
            // The tag is set only by onVehicleChosen, or in onCreate when the selected id is
            // positive; without it no vehicle is chosen.
            Object vehicleTag = chooseVehicleView.getTag(R.id.TAG_ID);
            // setTag stores the id boxed as an Integer, so this cast unboxes it. A missing tag
            // gives 0, which the check below rejects.
            int vehicleId = vehicleTag == null ? 0 : (int) vehicleTag;

            String result = "";

            // Only an empty field or no vehicle is rejected here; any other text goes to
            // Double.parseDouble.
            if (newKm.equalsIgnoreCase("")) {
                result = "" + getString(R.string.msg_error_currentkm_empty);
            } else if (vehicleId <= 0) {
                result = "" + getString(R.string.msg_error_none_idvec);
            }

            if (!result.equalsIgnoreCase("")) {
                MessageDialog.newTextMessage(R.string.app_name, result).show(ActivityAddKM.this.getSupportFragmentManager(), "msgnotice");
                v.setEnabled(true);
                return;
            }

            double km = 0;
            try {
                km = Double.parseDouble(newKm);
            } catch (NumberFormatException e) {
                // No number, such as a lone ".": 0 is refused below as not above the current
                // reading.
            }
            // Distance unit 2 is miles: the entry is converted to km so the comparison and the
            // stored value are both in km.
            if (appData.getDistanceUnit() == 2) {
                km = DriverUtils.milesToKm(km);
            }

            double currentKm = dataHelper.getVehicleMilestone(vehicleId);

            MessageDialog fragment;
            // The save needs a strictly higher reading. With a stored 1200, entering 1200 or 1150
            // takes the error branch and nothing is written.
            if (km > currentKm) {
                dataHelper.updateVehicleMilestone(vehicleId, km);

                Calendar calendar = Calendar.getInstance();
                long atTime = calendar.getTimeInMillis();
                // The reading is read back after the update, so the state checks below use the
                // stored value rather than the raw entry.
                currentKm = ActivityAddKM.this.dataHelper.getVehicleMilestone(vehicleId);
                DriverUtils.logInfo("currentkm[" + currentKm + "]");

                //compare time to create expired
                boolean expiredMaintenace = ActivityAddKM.this.dataHelper.checkMaintenanceVec(vehicleId, atTime, currentKm);
                boolean expiredOil = ActivityAddKM.this.dataHelper.checkOilState(vehicleId, atTime, currentKm);
                boolean expiredPart = ActivityAddKM.this.dataHelper.checkPartState(vehicleId, atTime, currentKm);

                if (!expiredMaintenace && !expiredOil && !expiredPart) {
                    fragment = MessageDialog.newResourceMessage(R.string.app_name, R.string.msg_notice_update_km, true);
                } else {
                    String vehicleName = ActivityAddKM.this.dataHelper.getVehicleName(vehicleId);
                    fragment = MessageDialog.newTextMessageClosable(R.string.app_name, String.format(ActivityAddKM.this.getString(R.string.msg_notice_update_km_maintenace), vehicleName), true);
                }
            } else {
                v.setEnabled(true);
                String lessthan = ActivityAddKM.this.getString(R.string.msg_error_km_less_than);
                String label_unit = "Km";

                // The error gives the current reading in the entry's unit, converting it back to
                // miles when unit 2 is set. The format gets the unit label, the value and the
                // label again.
                if (ActivityAddKM.this.appData.getDistanceUnit() == 2) {
                    label_unit = ActivityAddKM.this.getString(R.string.hint_miles);
                    currentKm = DriverUtils.kmToMiles(currentKm);
                }
                fragment = MessageDialog.newTextMessageClosable(R.string.app_name, String.format(lessthan, label_unit, "" + currentKm, label_unit), false);
            }

            fragment.show(ActivityAddKM.this.getSupportFragmentManager(), "msgnotice");

        }
    };

    /**
     * Fills currentKmText with the stored reading: unit 1 shows km as stored, and any other unit
     * converts it to miles. For the vi language setting the plain text is replaced by HTML that
     * adds a small italic note below the reading. Html.fromHtml treats the newline as plain
     * whitespace, so the paragraphs provide the break.
     */
    private void updateKmDisplay(int vehicleId) {
        double currentKm = dataHelper.getVehicleMilestone(vehicleId);
        double expiredKm = dataHelper.getVehicleMilestone(vehicleId);
        String label;
        String langcode;
        Spanned dest;
        if (appData.getDistanceUnit() == 1) {
            label = String.format(getString(R.string.label_current_km), "Km");
            currentKmText.setText(label + "\n(" + currentKm + ")");
            langcode = DriverUtils.getSetting(this, "language");
            DriverUtils.logInfo("lang =[" + langcode + "]");
            if (langcode.equals("vi")) {
                label = "<p>" + label + "\n(" + currentKm + ")</p><p><i><small>" + String.format(getString(R.string.label_km_congtomet), "km") + "</small></i></p>";
                dest = Html.fromHtml(label);
                currentKmText.setText(dest);
            }
        } else {
            currentKm = DriverUtils.kmToMiles(currentKm);
            label = String.format(getString(R.string.label_current_km), getString(R.string.label_unit_mile));
            currentKmText.setText(label + "\n(" + currentKm + ")");
            langcode = DriverUtils.getSetting(this, "language");
            DriverUtils.logInfo("lang =[" + langcode + "]");
            if (langcode.equals("vi")) {
                label = "<p>" + label + "\n(" + currentKm + ")</p><p><i><small>" + String.format(getString(R.string.label_km_congtomet), getString(R.string.label_unit_mile)) + "</small></i></p>";
                dest = Html.fromHtml(label);
                currentKmText.setText(dest);
            }
        }

    }

    private AdsSmall adsSmall;
    private Button adCloseButton;

    private void initViews() {
        currentKmText = (TextView) findViewById(R.id.add_km_tv_km);
        kmEditText = (EditText) findViewById(R.id.add_km_ed_km);

        okButton = (Button) findViewById(R.id.add_km_btn_ok);
        okButton.setOnClickListener(okClickListener);

        chooseVehicleView = (TextView) findViewById(R.id.choose_vec);
        chooseVehicleView.setOnClickListener(chooseVehicleListener);

        // The scroll view is looked up whether or not there is a network, since the layout
        // listener may change its layout params.
        scrollView = (ScrollView) findViewById(R.id.add_km_scroll);
        // Ad views are only looked up and shown when there is a network connection.
        if (DriverUtils.isNetworkConnected(this)) {
            adsSmall = (AdsSmall) findViewById(R.id.ads_small);
            adCloseButton = (Button) findViewById(R.id.ad_btn_close);
            DriverUtils.showAdsWithButton(this, adsSmall, adCloseButton);
        }

    }

    @Override
    public void onVehicleChosen(String vehicleName, int vehicleId) {
        // okClickListener reads the id tag set here, so choosing a vehicle is what lets the OK
        // step accept the entry.
        chooseVehicleView.setTag(R.id.TAG_ID, vehicleId);
        chooseVehicleView.setText(vehicleName);
        updateKmDisplay(vehicleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DriverUtils.applySavedLanguage(this);
        setContentView(R.layout.vehicle_layout_add_km);

        // The application object must be an AppData, or this cast throws ClassCastException.
        appData = (AppData) getApplicationContext();
        dataHelper = new DriverDatabase(this);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        // The title names the unit: Miles when the distance unit is 2, Km otherwise.
        String title = appData.getDistanceUnit() == 2 ? String.format(getString(R.string.label_current_km), "Miles") : String.format(getString(R.string.label_current_km), "Km");
        DriverUtils.setupActionBarTitle(this, actionBar, title);

        initViews();
        int chosenVehicle = appData.getCurrentIndex();

        // Only a positive current index preselects a vehicle. Otherwise no tag is set and the
        // chooser keeps its layout text.
        if (chosenVehicle > 0) {
            if (dataHelper == null) {
                dataHelper = new DriverDatabase(this);
            }
            Member vehicle = dataHelper.getVehicle(chosenVehicle);

            chooseVehicleView.setTag(R.id.TAG_ID, chosenVehicle);
            // Shows name and reg number joined by " - ", as the chooser labels passed to
            // onVehicleChosen do.
            chooseVehicleView.setText(vehicle.getName() + " - " + vehicle.getRegNumber());
        }

        // Runs even when no vehicle is preselected, passing the index unchanged.
        updateKmDisplay(chosenVehicle);

        observeKeyboard();
    }

    private ScrollView scrollView;
    /**
     * True while the root view is taller than the content view by more than 100 pixels. The layout
     * listener sets and clears it.
     */
    private boolean keyboardShown;
    private boolean needsScrollAdjust;

    /**
     * Adds a global layout listener on the content view that compares its height with the root
     * view's on each layout pass. A difference above 100 pixels sets keyboardShown. On the first
     * such pass, if needsScrollAdjust is set, the scroll view's bottom margin is set to 0. A
     * smaller difference clears the flag again.
     */
    public void observeKeyboard() {

        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        if (heightDiff > 100) {
                            if (!keyboardShown) {
                                if (needsScrollAdjust) {
                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                                    lp.bottomMargin = 0;
                                }
                            }
                            keyboardShown = true;

                        } else if (keyboardShown) {
                            if (needsScrollAdjust) {

                            }
                            keyboardShown = false;
                        }
                    }
                });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only logs each resume. No state is refreshed here, so the shown reading changes only through
     * onCreate and onVehicleChosen.
     */
    @Override
    public void onResume() {
        super.onResume();
        DriverUtils.logInfo("Run Activity Add km RESUME");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DriverUtils.logInfo("Run onFocusChange Activity Add KM");
    }
}
