/*
 * Collects one petrol fill-up for a vehicle and stores it as a kind-2 Fare bill. onCreate builds
 * the form and its unit hints. onResume seeds the date and time with the current moment on first
 * entry and preselects the app's current vehicle. The picker dialogs and VehicleChooserDialog
 * write back into shared fields: year through minute, and the TAG_ID tag on petrolChoice. The save
 * listener reads those fields, validates them, converts gallons and miles to liters and km, checks
 * the distance against the vehicle's stored milestone, then inserts the bill and raises the
 * vehicle milestone.
 */
package dvms.driverplus;

import ads.lib.AdsSmall;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.dialog.VehicleChooserDialog;
import dvms.driverplus.dialog.MessageDialog;
import dvms.driverplus.listener.UiUpdateListener;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Fare;
import dvms.driverplus.model.Member;
import dvms.driverplus.model.NumberFormatWatcher;
import dvms.driverplus.util.DriverUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityFillPetrol extends AppCompatActivity implements UiUpdateListener {
    /**
     * Date and time of the bill, -1 until onResume fills them. Month is zero-based like
     * Calendar.MONTH, so these values go straight into Calendar.set and into the picker dialogs'
     * constructors.
     */
    private int year = -1, month = -1, day = -1;
    private int hour = -1, minute = -1;

    private TextView petrolChoice;
    private TextView dateText, timeText, copyrightText;
    private Button saveButton;
    private EditText priceInput, capacityInput, kmInput;
    private EditText addressInput, noteInput;
    private AppData appData;
    private ScrollView scrollView;
    private boolean keyboardWasShown;
    /**
     * Set by the layout listener in setupKeyboardListener to whether the soft keyboard is judged
     * to take screen height right now.
     */
    private boolean keyboardShown;

    private View.OnClickListener vehicleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            VehicleChooserDialog chooseVec = VehicleChooserDialog.newInstance();
            // The dialog reports the chosen vehicle back through onVehicleChosen.
            chooseVec.setListener(ActivityFillPetrol.this);
            chooseVec.show(getSupportFragmentManager(), "choosevec");

        }
    };

    private View.OnClickListener dateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // dialog show
            DatePickerDialog datePicker = new DatePickerDialog(
                    ActivityFillPetrol.this,
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int y, int m, int d) {
                            // Pads the day and the one-based month to two digits, so m = 0 and d =
                            // 5 give text ending in "-01-05". The fields keep the zero-based m,
                            // which the save listener passes to Calendar.set.
                            String strD;
                            String strM;

                            // CAU TRUC : yyyy-mm-dd
                            if (d < 10) {
                                strD = "0" + d;
                            } else {
                                strD = d + "";
                            }

                            if (m + 1 < 10) {
                                strM = "0" + (m + 1);
                            } else {
                                strM = (m + 1) + "";
                            }
                            dateText.setText(y + "-" + strM + "-" + strD);
                            year = y;
                            month = m;
                            day = d;

                        }
                    }, year, month, day);
            // The dialog opens on the last chosen date, or on today's date as set in onResume.
            datePicker.setIcon(R.drawable.ic_launcher);
            datePicker.setTitle(R.string.title_date);
            datePicker.show();

        }
    };

    private View.OnClickListener timeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // dialog show
            TimePickerDialog timeDialog = new TimePickerDialog(
                    ActivityFillPetrol.this,
                    new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int h, int m) {
                            // time : 24 h
                            hour = h;
                            minute = m;
                            // Pads both parts to two digits, so h = 9 and m = 5 show "09:05". The
                            // values arrive in 24-hour form because the dialog is built with its
                            // last argument true.
                            String hStr, mStr;
                            if (h < 10) {
                                hStr = "0" + h;
                            } else {
                                hStr = h + "";
                            }
                            if (m < 10) {
                                mStr = "0" + m;
                            } else {
                                mStr = m + "";
                            }
                            timeText.setText(hStr + ":" + mStr);

                        }
                    }, hour, minute, true);
            timeDialog.setIcon(R.drawable.ic_launcher);
            timeDialog.setTitle(R.string.title_time);
            timeDialog.show();

        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The button stays disabled until a validation failure or a failed insert re-enables
            // it. After a successful insert it stays off, so repeated taps cannot store the same
            // bill twice.
            v.setEnabled(false);

            // onResume or onVehicleChosen sets the TAG_ID tag; without it no vehicle is chosen.
            Object vehicleTag = petrolChoice.getTag(R.id.TAG_ID);
            // An id of 0 stands for no vehicle chosen, and the check below rejects it.
            int idVec = vehicleTag == null ? 0 : (Integer) vehicleTag;
            double price = 0, capacity = 0, kmFillPetrol = 0;
            // Commas are stripped from the price only, because Double.parseDouble does not accept
            // them. An empty field, or one that is no number such as a lone ".", leaves its value
            // at 0.
            String priceStr = priceInput.getText().toString().trim().replace(",",
                    "");

            if (!priceStr.equalsIgnoreCase("")) {
                try {
                    price = Double.parseDouble(priceStr);
                } catch (NumberFormatException e) {
                }
            }
            String capacityStr = capacityInput.getText().toString().trim();
            if (!capacityStr.equalsIgnoreCase("")) {
                try {
                    capacity = Double.parseDouble(capacityStr);
                } catch (NumberFormatException e) {
                }
            }
            String kmFillPetrolStr = kmInput.getText().toString().trim();
            if (!kmFillPetrolStr.equalsIgnoreCase("")) {
                try {
                    kmFillPetrol = Double.parseDouble(kmFillPetrolStr);
                } catch (NumberFormatException e) {
                }
            }
            String addressStr = addressInput.getText().toString().trim();
            String noteStr = noteInput.getText().toString().trim();

            // 1. check du lieu
            // --------------------------------------------
            String msg = "";
            // The checks add to one message, so the user sees every error at once. Capacity is
            // not checked and may stay 0.
            if (price <= 0) {
                msg += getString(R.string.msg_error_price) + "\n";
            }

            if (kmFillPetrol <= 0) {
                msg += getString(R.string.msg_error_milestone) + "\n";
            }

            // All three checks run before the message is tested, so a form with no price, no
            // distance and no vehicle lists all three errors.
            if (idVec <= 0) {
                msg += getString(R.string.msg_error_none_idvec) + "\n";
            }

            // Any non-empty message stops the save here and re-enables the button so the user can
            // correct the form and try again.
            if (!msg.equalsIgnoreCase("")) {
                // show message dialog fragment here
                MessageDialog.newTextMessage(R.string.app_name, msg)
                        .show(getSupportFragmentManager(), "msgerror");
                v.setEnabled(true);
                return;
            }

            // 2. doi capacity khi metric
            // ----------------------------------------------

            if (appData.getVolumeUnit() == 2) { // don vi
                // gallon
                capacity = DriverUtils.gallonsToLiters(capacity);
            }

            // 3. doi khoang cach tu milestone
            // ------------------------------------------------------

            if (appData.getDistanceUnit() == 2) { // don vi
                // mile
                kmFillPetrol = DriverUtils.milesToKm(kmFillPetrol);
            }

            // 4. check thong tin kmFillPetrol va cac thong tin khac
            // ------------------------------------------------------
            DriverDatabase db = new DriverDatabase(ActivityFillPetrol.this);
            // The milestone is compared in km, after the entry has been converted. A reading equal
            // to the stored value is also rejected: with 1000 km stored, an entry of 1000 fails
            // and 1000.1 passes.
            double max_km = db.getVehicleMilestone(idVec);

            if (kmFillPetrol <= max_km) {
                // The message is a format string filled with the unit, the limit and the unit
                // again.
                msg = getString(R.string.msg_error_km_less_than);
                String unitError = getString(R.string.label_unit_km);
                if (appData.getDistanceUnit() == 2) {// don vi
                    // la mile
                    unitError = getString(R.string.hint_miles);
                    // Converts the stored limit back to miles so the message shows it in the unit
                    // the user typed.
                    max_km = DriverUtils.kmToMiles(max_km);
                }

                // show message dialog here
                MessageDialog
                        .newTextMessageClosable(R.string.app_name,
                                String.format(msg, unitError, "" + max_km,
                                        unitError), false)
                        .show(getSupportFragmentManager(), "msgnotice");
                v.setEnabled(true);
                return;
            }

            // 5. day len database
            // --------------------------------------------------
            Fare fare = new Fare(2); // kind: fill petrol
            // The bill holds capacity in liters and milestone in km, whatever units the user
            // entered.
            fare.setPrice(price);
            fare.setCapacity(capacity);
            fare.setMilestone(kmFillPetrol);
            fare.setVehicleId(idVec);
            fare.setPetrolStation(addressStr);
            fare.setNote(noteStr);
            Calendar cal = Calendar.getInstance();
            // Seconds and milliseconds are zeroed, so the stored time is exactly the picked
            // minute.
            cal.set(year, month, day, hour, minute, 0);
            cal.set(Calendar.MILLISECOND, 0);
            fare.setDate(cal);

            // insert bill
            DriverUtils.logError("bill id " + fare.getId());
            DriverUtils.logError("bill idVec " + fare.getVehicleId());
            DriverUtils.logError("bill address " + fare.getPetrolStation());
            DriverUtils.logError("bill getCapacity " + fare.getCapacity());
            DriverUtils.logError("bill getMilestone " + fare.getMilestone());
            DriverUtils.logError("bill getNote " + fare.getNote());
            DriverUtils.logError("bill getPrice " + fare.getPrice());
            DriverUtils.logError("bill getStrDate " + fare.formatDateTime());

            // A positive insert result counts as success. Only then is the vehicle's milestone
            // raised to this reading, which becomes the lower bound checked on the next fill.
            long result = db.insertPetrolBill(fare);
            if (result > 0) {
                // show dialog closable
                MessageDialog
                        .newTextMessageClosable(R.string.app_name,
                                getString(R.string.msg_notice_bill_success),
                                true).show(getSupportFragmentManager(), "msgnotice");

                // update vehicle milestone
                db.updateVehicleMilestone(idVec,
                        fare.getMilestone());
            } else {
                // show dialog closable
                v.setEnabled(true);
                MessageDialog.newTextMessage(R.string.app_name,
                        getString(R.string.msg_notice_bill_faile)).show(getSupportFragmentManager(),
                        "msgnotice");

            }

        }
    };

    /**
     * Binds the form views and listeners, then sets the capacity and distance hints from the unit
     * settings. It reads appData, so onCreate must assign that field first.
     */
    private void initViews() {
        petrolChoice = (TextView) findViewById(R.id.fill_petrol_choice);
        dateText = (TextView) findViewById(R.id.ed_fill_date);
        timeText = (TextView) findViewById(R.id.ed_fill_hours);
        dateText.setOnClickListener(dateClickListener);
        timeText.setOnClickListener(timeClickListener);
        petrolChoice.setOnClickListener(vehicleClickListener);

        // save
        saveButton = (Button) findViewById(R.id.fill_petrol_btn_save);
        saveButton.setOnClickListener(saveClickListener);

        // other
        priceInput = (EditText) findViewById(R.id.ed_fill_petrol_price);
        priceInput.addTextChangedListener(new NumberFormatWatcher(priceInput));

        capacityInput = (EditText) findViewById(R.id.ed_fill_petrol_capacity);
        kmInput = (EditText) findViewById(R.id.ed_fill_petrol_km_fill_petrol);
        addressInput = (EditText) findViewById(R.id.ed_fill_address);
        noteInput = (EditText) findViewById(R.id.ed_fill_note);
        copyrightText = (TextView) findViewById(R.id.tv_copyright);

        scrollView = (ScrollView) findViewById(R.id.petrol_scroll);

        // Volume unit 1 means liters and 2 means gallons. Distance unit 1 means km and 2 means
        // miles. Any other value keeps the layout's hint.
        if (appData.getVolumeUnit() == 1) {
            // metric
            capacityInput.setHint(String.format(
                    getString(R.string.hint_capacity), "\u2113"));
        } else if (appData.getVolumeUnit() == 2) {
            // gallon
            capacityInput.setHint(String.format(
                    getString(R.string.hint_capacity), "gallon"));
        }

        // kilometers or miles
        if (appData.getDistanceUnit() == 1) {
            kmInput.setHint(String.format(
                    getString(R.string.hint_km_fill_petrol), "Km"));
        } else if (appData.getDistanceUnit() == 2) {
            kmInput.setHint(String.format(
                    getString(R.string.hint_km_fill_petrol),
                    getString(R.string.hint_miles)));
        }

        // Ads are set up only when DriverUtils reports a network connection.
        if (DriverUtils.isNetworkConnected(this)) {
            DriverUtils.showAdsWithButton(this,
                    (AdsSmall) findViewById(R.id.ads_small),
                    (Button) findViewById(R.id.ad_btn_close));
        }
    }

    /**
     * Callback from VehicleChooserDialog. The id put in the tag is what the save listener reads;
     * the text is for display only.
     */
    @Override
    public void onVehicleChosen(String desc, int id) {
        DriverUtils.logError("update UI Activity Fill petrol");
        petrolChoice.setText(desc);
        petrolChoice.setTag(R.id.TAG_ID, id);

    }

    /**
     * Watches every layout pass of the content view to track whether the soft keyboard is up. It
     * judges this by how much shorter the content view is than the root view.
     */
    public void setupKeyboardListener() {
        final View activityRootView = getWindow().getDecorView().findViewById(
                android.R.id.content);

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // A gap above 100 pixels counts as a keyboard. For example, a 1920-pixel
                        // root with a 1100-pixel content view counts as shown, while a gap of only
                        // a status bar's height does not.
                        int heightDiff = activityRootView.getRootView().getHeight()
                                - activityRootView.getHeight();
                        if (heightDiff > 100) { // if more than 100 pixels, its probably a
                            // keyboard...
                            if (!keyboardShown && keyboardWasShown) {
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scrollView
                                        .getLayoutParams();
                                lp.bottomMargin = 0;
                            }

                            keyboardShown = true;
                        } else {
                            // When the keyboard was already marked hidden, the listener returns
                            // early and changes nothing.
                            if (!keyboardShown)
                                return;
                            keyboardShown = false;

                        }

                    }
                });
    }

    // ------------------- activity life cycle methods ------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DriverUtils.applySavedLanguage(this);
        setContentView(R.layout.petrol_layout_form);
        // appData is assigned before initViews because initViews reads the volume and distance
        // unit settings from it.
        appData = (AppData) getApplicationContext();
        DriverUtils.setupActionBarResTitle(this, getSupportActionBar(), R.string.label_fill);
        initViews();
        setupKeyboardListener();

    }

    @Override
    public void onResume() {
        super.onResume();
        // neu moi vao activity
        if (year == -1) {
            // year stays -1 only until the first resume, so a date or time the user picked
            // survives later resumes. The first pass fills all five fields and both labels with
            // the current moment.
            Calendar cal = Calendar.getInstance();
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);

            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);

            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dateText.setText(dateFormat.format(cal.getTime()));
            dateFormat.applyPattern("HH:mm");
            timeText.setText(dateFormat.format(cal.getTime()));

        }

        // lay vehicle tu database dua vao currentID
        if (appData.getCurrentIndex() >= 0) {
            // On every resume with a current index of 0 or more, the label and TAG_ID are reset to
            // the app's current vehicle. This replaces any choice made in the dialog before the
            // pause.
            DriverDatabase db = new DriverDatabase(this);
            Member vec = db.getVehicle(appData.getCurrentIndex());
            petrolChoice.setText(vec.getName() + " - " + vec.getRegNumber());
            petrolChoice.setTag(R.id.TAG_ID, appData.getCurrentIndex());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up/Home closes the form without saving; the method still returns the superclass
                // result.
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
