/*
 * Drives the app's main screen and vehicle screens through Robolectric, starting each scenario
 * from MainActivity and following the intents it starts into the add/edit form, odometer,
 * settings, delete and other screens. Vehicles and bills are written straight into the
 * DriverDatabase first. The test then clicks views, answers dialog fragments found by tag, and
 * checks both the screen text and what was stored. The private helpers share one pattern: they run
 * pending main-thread work through AppRun.idle before looking anything up, so fragment
 * transactions and posted callbacks have finished. State carries between screens through the
 * database, the saved settings and the AppData application object, which several tests read or
 * reset directly.
 */
package dvms.driverplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static dvms.driverplus.AppRun.pick;
import static dvms.driverplus.AppRun.started;
import static dvms.driverplus.AppRun.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.dialog.PartsActionDialog;
import dvms.driverplus.fragment.OverviewFragment;
import dvms.driverplus.fragment.VehicleListFragment;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Fare;
import dvms.driverplus.model.Member;
import dvms.driverplus.model.Ride;
import dvms.driverplus.util.DriverUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;

/** Issue 7: the main screen and vehicle jobs, each run from the start screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainVehicleJobsTest {
    /**
     * One day in milliseconds, 86,400,000; the long suffix keeps the product in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Opened on the same Application the activities use, so rows inserted here are what the
     * screens read, and rows the screens save can be checked here.
     */
    private final DriverDatabase db = new DriverDatabase(RuntimeEnvironment.getApplication());
    /**
     * The application object holds the current vehicle id and the distance and volume units; tests
     * read and set these directly.
     */
    private final AppData app = (AppData) RuntimeEnvironment.getApplication();

    /** A stored vehicle; remindDays < 0 means the date reminder lies past. */
    private int vehicle(String name, double km, int remindDays, double remindKm) {
        // remindKm is set after building because the helper takes only the date offset;
        // insertVehicle returns the new row id as a long, narrowed to int to compare with
        // AppData's current index.
        Member m = AppRun.vehicle(name, km, remindDays);
        m.setRemindKm(remindKm);
        return (int) db.insertVehicle(m);
    }

    /**
     * Idles the main looper first so pending commits and posted shows are done; returns null when
     * no fragment has the tag, which the due-vehicles test uses to see that a dialog was
     * dismissed.
     */
    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        AppRun.idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String message(FragmentActivity activity, String tag) {
        // Works only for fragments whose dialog is an AlertDialog; any other dialog type fails the
        // cast.
        return shadowOf((AlertDialog) dialog(activity, tag).getDialog()).getMessage().toString();
    }

    /**
     * Presses the positive button, then idles so the click's follow-up, such as finishing the
     * activity, has run before the caller asserts.
     */
    private static void ok(FragmentActivity activity, String tag) {
        ((AlertDialog) dialog(activity, tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    /**
     * For custom dialogs whose buttons are plain views looked up by id inside the dialog, rather
     * than AlertDialog buttons.
     */
    private static void tap(FragmentActivity activity, String tag, int button) {
        dialog(activity, tag).getDialog().findViewById(button).performClick();
        AppRun.idle();
    }

    private static void assertStarted(Activity activity, Class<?> screen) {
        // Comparing class names instead of intents makes a missing start show up as an
        // expected-versus-null failure rather than a NullPointerException.
        Intent intent = started(activity);
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
    }

    /** The next screen started for a result, passing over the house full-screen ad (started without one). */
    private static ShadowActivity.IntentForResult forResult(Activity activity) {
        // Each call consumes one queued request; entries with request code -1 are skipped by
        // recursing, and null comes back once the queue is empty.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        return next != null && next.requestCode == -1 ? forResult(activity) : next;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives create, start, postCreate, resume and visible, so the screen is ready for
        // clicks as if the started intent had been followed.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static ListView list(MainActivity main) throws Exception {
        // The list counts as ready once it has any child; the "+" tile is a child even with no
        // vehicles, so this also returns on an empty database.
        AppRun.waitFor(() -> main.findViewById(R.id.main_lv) != null && ((ListView) main.findViewById(R.id.main_lv)).getChildCount() > 0);
        return main.findViewById(R.id.main_lv);
    }

    /** The main screen left for another and come back to, as Android pauses and resumes it. */
    private static void back(MainActivity main) {
        // The pause-resume pair is what lets the main screen reload; callers check edited or added
        // vehicles on the list only after calling this.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppRun.idle();
    }

    /** The app started again once its permissions are granted. */
    private static MainActivity restart() throws Exception {
        // A fresh MainActivity over the same database and settings, so what earlier instances
        // saved is loaded again; list() waits for the first rows before returning.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list(main);
        return main;
    }

    /**
     * Assumes the view is a TextView or a subclass, which covers the edit fields and the
     * choose-vehicle labels.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startAsksForStorageThenLocationAndClosesWhenStorageIsRefused() throws Exception {
        // With storage refused, the message dialog appears and its OK closes the screen.
        MainActivity refused = AppRun.startMain(false);
        assertEquals(refused.getString(R.string.main_msg_not_permission), message(refused, "dialogmsg"));
        ok(refused, "dialogmsg");
        assertTrue(refused.isFinishing());

        MainActivity main = AppRun.startMain(true);
        ListView list = list(main);
        // With permission granted and no vehicles, the list holds one entry with no texts: the "+"
        // tile only.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("[]", AppRun.texts(list).toString());
    }

    @Test
    public void addVehicleFromThePlusTile() throws Exception {
        MainActivity main = AppRun.startMain(true);
        // On the only row, the "+" tile, a tap on the info area starts the add form.
        list(main).getChildAt(0).findViewById(R.id.item_vehicle_li_info).performClick();
        ActivityAddUpdateVehicle form = open(ActivityAddUpdateVehicle.class, started(main));

        // Saving the empty form reports both required fields, name then registration number,
        // joined by a newline; startsWith leaves room for further lines.
        form.findViewById(R.id.vehicle_btn_save).performClick();
        String refusal = message(form, "msgerror");
        assertTrue(refusal, refusal.startsWith(form.getString(R.string.msg_error_name) + "\n" + form.getString(R.string.msg_error_regnum)));
        ok(form, "msgerror");

        type(form, R.id.add_vehicle_name, "Vios");
        type(form, R.id.add_vehicle_regnum, "30A-123.45");
        form.findViewById(R.id.add_vehicle_type).performClick();
        // Choosing type index 1 fills the type label and also switches the manufacturer
        // suggestions to the car list, checked by its first entry.
        pick(form, "dialogType", 1);
        assertEquals(form.getResources().getStringArray(R.array.arr_vec_type)[1], text(form, R.id.add_vehicle_type));
        assertEquals(form.getResources().getStringArray(R.array.arr_manufacturers_car)[0],
                ((AutoCompleteTextView) form.findViewById(R.id.add_vehicle_manufacture)).getAdapter().getItem(0));
        type(form, R.id.add_vehicle_manufacture, "Toyota");
        form.findViewById(R.id.add_vehicle_datebuy).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in DatePickerDialog, so (2020, 0, 15) is 15 January and is stored
        // as "15-1-2020".
        date.updateDate(2020, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(form, R.id.add_vehicle_kmbuy, "1200");
        type(form, R.id.add_vehicle_note, "family car");
        form.findViewById(R.id.add_vehicle_ed_date).performClick();
        // The three-month choice puts the reminder more than 80 days, 6,912,000,000 ms, after now,
        // as checked below.
        tap(form, "reminddate", R.id.popup_tv_three_month);
        // Ticking the km box is what makes the typed 5000 saved as the km reminder.
        form.findViewById(R.id.add_vehicle_check_km).performClick();
        type(form, R.id.add_vehicle_ed_km, "5000");
        form.findViewById(R.id.vehicle_btn_save).performClick();
        assertEquals(form.getString(R.string.msg_notice_add_success), message(form, "msgnotice"));
        ok(form, "msgnotice");
        // OK on the success notice closes the form.
        assertTrue(form.isFinishing());

        // The database was empty, so the saved vehicle is the first row; the assertion packs its
        // fields into one string, with type 1 from the type picked above.
        Member saved = db.getAllVehicles().get(0);
        assertEquals("Vios 30A-123.45 Toyota 1 1200.0 5000.0 family car 15-1-2020",
                saved.getName() + " " + saved.getRegNumber() + " " + saved.getManufacturer() + " " + saved.getType() + " "
                        + saved.getKmBuy() + " " + saved.getRemindKm() + " " + saved.getNote() + " " + saved.getDateString());
        assertTrue(saved.getRemindDate().getTimeInMillis() > System.currentTimeMillis() + 80 * DAY);
        // Saving a new vehicle makes it the current one, both in AppData and in the "idvec"
        // setting.
        assertEquals(saved.getId(), app.getCurrentIndex());
        assertEquals("" + saved.getId(), DriverUtils.getSetting(main, "idvec"));
        back(main);
        // After the resume the list shows the vehicle as its name, then its registration number.
        assertEquals("[Vios, 30A-123.45]", AppRun.texts(list(main)).toString());

        // A plain intent with no extras opens the form for a new vehicle.
        form = open(ActivityAddUpdateVehicle.class, new Intent(main, ActivityAddUpdateVehicle.class));
        type(form, R.id.add_vehicle_name, "Wave");
        type(form, R.id.add_vehicle_regnum, "29X1-222.22");
        type(form, R.id.add_vehicle_manufacture, "Honda");
        form.findViewById(R.id.add_vehicle_datebuy).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        type(form, R.id.add_vehicle_kmbuy, "10");
        // For this new vehicle the click turns the date reminder off, so the second row, id 2 in
        // the fresh table, is saved with a null reminder date.
        form.findViewById(R.id.add_vehicle_check_date).performClick();
        form.findViewById(R.id.vehicle_btn_save).performClick();
        assertEquals(form.getString(R.string.msg_notice_add_success), message(form, "msgnotice"));
        assertNull(db.getVehicle(2).getRemindDate());
    }

    @Test
    public void editVehicleFromTheListTheOverviewAndTheSettingsList() throws Exception {
        int id = vehicle("Wave", 1000, 30, 0);
        MainActivity main = AppRun.startMain(true);
        View row = list(main).getChildAt(0).findViewById(R.id.item_vehicle_li_info);
        // A long press on the row switches the content frame to the vehicle list fragment and
        // starts the edit form, filled from that vehicle.
        AppRun.longPress(row);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VehicleListFragment);
        ActivityAddUpdateVehicle form = open(ActivityAddUpdateVehicle.class, started(main));
        assertEquals("Wave", text(form, R.id.add_vehicle_name));
        type(form, R.id.add_vehicle_name, "Wave RSX");
        form.findViewById(R.id.vehicle_btn_save).performClick();
        assertEquals(form.getString(R.string.msg_notice_update_success), message(form, "msgnotice"));
        assertEquals("Wave RSX", db.getVehicle(id).getName());
        back(main);
        // The registration number stays as stored at insert; only the name changed.
        assertEquals("[Wave RSX, 29X1-Wave]", AppRun.texts(list(main)).toString());

        // A tap on the row opens the overview, whose edit icon starts the same form.
        list(main).getChildAt(0).findViewById(R.id.item_vehicle_li_info).performClick();
        AppRun.idle();
        main.findViewById(R.id.overview_img_ed).performClick();
        assertEquals("Wave RSX", text(open(ActivityAddUpdateVehicle.class, started(main)), R.id.add_vehicle_name));

        // Item 0 of the right drawer opens the vehicle settings list, where each row has its own
        // edit button.
        AppRun.menu(main, R.id.topbar_toggle_right, R.id.right_drawer, 0);
        ActivityVehicleConfig config = open(ActivityVehicleConfig.class, started(main));
        ListView rows = config.findViewById(R.id.config_lv);
        View configRow = rows.getAdapter().getView(0, null, rows);
        assertTrue(AppRun.texts(configRow).toString(), AppRun.texts(configRow).contains("Wave RSX"));
        configRow.findViewById(R.id.item_config_ed).performClick();
        assertEquals("Wave RSX", text(open(ActivityAddUpdateVehicle.class, started(config)), R.id.add_vehicle_name));
    }

    /** In miles the form shows and checks miles; an unticked reminder is cleared on save. */
    @Test
    public void editInMilesChecksTheKmInMilesAndClearsAnUntickedReminder() throws Exception {
        // 1609.344 km is exactly 1000 miles (1 mile = 1.609344 km), and "un_distance" 2 selects
        // miles before the screen starts.
        int id = vehicle("Vespa", 1609.344, 30, 2000);
        DriverUtils.saveSetting(app, "un_distance", "2");
        MainActivity main = AppRun.startMain(true);
        list(main).getChildAt(0).findViewById(R.id.item_vehicle_li_info).performLongClick();
        ActivityAddUpdateVehicle form = open(ActivityAddUpdateVehicle.class, started(main));
        // The odometer is shown converted: 1609.344 / 1.609344 = 1000.0.
        assertEquals("1000.0", text(form, R.id.add_vehicle_kmbuy));

        // 999 miles is below the 1000.0 already recorded, so saving is refused with the error
        // naming the miles unit twice.
        type(form, R.id.add_vehicle_kmbuy, "999");
        form.findViewById(R.id.vehicle_btn_save).performClick();
        assertEquals(String.format(form.getString(R.string.msg_error_km_less_than), form.getString(R.string.hint_miles),
                "1000.0", form.getString(R.string.hint_miles)), message(form, "msgnotice"));
        ok(form, "msgnotice");

        type(form, R.id.add_vehicle_kmbuy, "1000.0");
        // Both reminder boxes start ticked for this vehicle; these two clicks untick them, so the
        // saved row has no reminder date and a km reminder of 0.
        form.findViewById(R.id.add_vehicle_check_date).performClick();
        form.findViewById(R.id.add_vehicle_check_km).performClick();
        form.findViewById(R.id.vehicle_btn_save).performClick();
        assertEquals(form.getString(R.string.msg_notice_update_success), message(form, "msgnotice"));
        Member saved = db.getVehicle(id);
        assertNull(saved.getRemindDate());
        assertEquals(0, saved.getRemindKm(), 0);
        // 1000.0 miles back in km is 1609.344, read back as 1609.34, so the stored value is
        // rounded to two decimals.
        assertEquals(1609.34, saved.getKmBuy(), 1e-6);
    }

    @Test
    public void chosenVehicleIsKeptAcrossRestarts() throws Exception {
        vehicle("Lead", 100, 30, 0);
        int second = vehicle("Future", 200, 30, 0);
        MainActivity main = AppRun.startMain(true);
        // With two vehicles and no saved choice, no vehicle is current yet.
        assertEquals(-1, app.getCurrentIndex());
        // Each pass opens the overview from left-drawer item 2, which asks for a vehicle;
        // cancelling leaves the current id at -1.
        for (int i = 0; i < 2; i++) {
            AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, 2);
            tap(main, "msgchoosevec", R.id.id_btn_cancel);
        }
        // The petrol shortcut asks which vehicle to use; picking index 1 makes the second one
        // current, and a second tap goes straight to the petrol screen.
        main.findViewById(R.id.topbar_petrol).performClick();
        pick(main, "dialogchoosevec", 1);
        assertEquals(second, app.getCurrentIndex());
        main.findViewById(R.id.topbar_petrol).performClick();
        assertStarted(main, ActivityFillPetrol.class);

        // Clearing the in-memory choice shows that the restart reads it back from the saved
        // setting.
        app.setCurrentIndex(-1);
        restart();
        assertEquals(second, app.getCurrentIndex());
    }

    @Test
    public void overviewShowsTheVehicleKeepsTheNoteAndOffersDueNotices() throws Exception {
        int id = vehicle("Air Blade", 1500, 30, 0);
        // An oil change is due one day from now, and a brake-pads bill has its own due entry, so
        // both notices have something to show.
        db.updateMaintenanceOil(id, System.currentTimeMillis() + DAY, 0);
        Ride part = new Ride(2);
        part.setPartName("Brake pads");
        part.setDate(Calendar.getInstance());
        long partId = db.insertPartsBill(part, id);
        db.insertMaintenancePart(id, System.currentTimeMillis() + DAY, 0, partId);
        // These static flags are set before start so the overview raises both notices.
        DriverUtils.oilAlertPending = true;
        DriverUtils.partsAlertPending = true;
        MainActivity main = AppRun.startMain(true);
        AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, 2);

        // The overview info joins name, manufacturer and registration number; the odometer line
        // adds the km unit.
        assertEquals("Air Blade - Honda\n29X1-Air Blade", text(main, R.id.overview_info_tv));
        assertEquals("1500.0 Km", text(main, R.id.overview_currentkm_tv));
        assertEquals(View.VISIBLE, main.findViewById(R.id.feature_img_notice_oil).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.feature_img_notice_parts).getVisibility());
        // Both notices are PartsActionDialog fragments, so they are told apart by their message
        // text; a text that matches neither leaves the variable null, and the click below then
        // throws.
        DialogFragment oil = null, parts = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PartsActionDialog) {
                String msg = ((TextView) ((DialogFragment) f).getDialog().findViewById(R.id.tv_msg)).getText().toString();
                if (msg.equals(main.getString(R.string.label_notify_oil) + " Air Blade")) {
                    oil = (DialogFragment) f;
                } else if (msg.equals(main.getString(R.string.label_notify_parts) + " Air Blade\n(Brake pads)")) {
                    parts = (DialogFragment) f;
                }
            }
        }
        // OK on the oil notice marks oil done, so checkOilState turns false and the oil icon
        // hides; Cancel on the parts notice leaves the part due.
        oil.getDialog().findViewById(R.id.btnOk).performClick();
        parts.getDialog().findViewById(R.id.btnCancel).performClick();
        AppRun.idle();
        long now = System.currentTimeMillis();
        assertFalse(db.checkOilState(id, now, 1500));
        assertTrue(db.checkPartState(id, now, 1500));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.feature_img_notice_oil).getVisibility());

        // Parallel arrays: the overview button at each index must start the screen at the same
        // index.
        int[] buttons = {R.id.feature_img_fill, R.id.feature_img_oil, R.id.feature_img_parts,
                R.id.feature_img_his_fill, R.id.feature_img_his_oil, R.id.feature_img_his_parts};
        Class<?>[] screens = {ActivityFillPetrol.class, ActivityOil.class, ActivityParts.class,
                ActivityHisFill.class, ActivityHisOil.class, ActivityHisParts.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertStarted(main, screens[i]);
        }

        // A back press from the overview saves the typed note into the vehicle row and returns to
        // the list.
        type(main, R.id.overview_ed_notice, "tyres at 2 bar");
        main.onBackPressed();
        AppRun.idle();
        assertEquals("tyres at 2 bar", db.getVehicle(id).getNote());
        assertTrue(AppRun.texts(list(main)).contains("Air Blade"));
    }

    @Test
    public void vehiclePhotoFromTheGalleryIsCroppedAndStored() throws Exception {
        int id = vehicle("Sirius", 100, 30, 0);
        MainActivity main = AppRun.startMain(true);
        // A long press on the avatar starts a chooser for a result, with request code 5, wrapping
        // an ACTION_GET_CONTENT intent.
        list(main).getChildAt(0).findViewById(R.id.item_vehicle_avatar).performLongClick();
        ShadowActivity.IntentForResult chooser = forResult(main);
        assertEquals(5, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picked = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 400x200 PNG in the cache directory is returned as the pick, so the app has a
            // file to decode.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning the picked file's URI makes the app start the cropper, with request code 3.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = forResult(main);
        assertEquals(3, crop.requestCode);
        // Only create is run; whatever result the cropper has set by then is fed back to the main
        // screen as if it had finished.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).create().get();
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Bitmap stored = BitmapFactory.decodeFile(db.getVehicle(id).getAvatar());
        // From the 2:1 input, the stored avatar comes out 300x300.
        assertEquals("300x300", stored.getWidth() + "x" + stored.getHeight());

        list(main).getChildAt(0).findViewById(R.id.item_vehicle_li_info).performClick();
        AppRun.idle();
        // In the overview, tapping the avatar starts the same chooser with request code 5.
        main.findViewById(R.id.overview_avatar).performClick();
        assertEquals(5, forResult(main).requestCode);
    }

    @Test
    public void odometerRefusesALowerReadingAndStoresAHigherOneInKm() throws Exception {
        // Odometer at 1000 km, date reminder ten days past, km reminder at 1800.
        int id = vehicle("Winner", 1000, -10, 1800);
        MainActivity main = AppRun.startMain(true);
        main.findViewById(R.id.topbar_km).performClick();
        ActivityAddKM km = open(ActivityAddKM.class, started(main));
        assertEquals("Winner - 29X1-Winner", text(km, R.id.choose_vec));
        // 900 is below the recorded 1000.0 and is refused.
        type(km, R.id.add_km_ed_km, "900");
        km.findViewById(R.id.add_km_btn_ok).performClick();
        assertEquals(String.format(km.getString(R.string.msg_error_km_less_than), "Km", "1000.0", "Km"), message(km, "msgnotice"));
        ok(km, "msgnotice");
        // A lone "." gets the same lower-reading refusal, so input that does not parse is rejected
        // like a lower reading.
        type(km, R.id.add_km_ed_km, ".");
        km.findViewById(R.id.add_km_btn_ok).performClick();
        assertEquals(String.format(km.getString(R.string.msg_error_km_less_than), "Km", "1000.0", "Km"), message(km, "msgnotice"));
        ok(km, "msgnotice");
        // 1400 is accepted and stored as is; for this vehicle the notice is the maintenance one
        // naming it.
        type(km, R.id.add_km_ed_km, "1400");
        km.findViewById(R.id.add_km_btn_ok).performClick();
        assertEquals(String.format(km.getString(R.string.msg_notice_update_km_maintenace), "Winner"), message(km, "msgnotice"));
        assertEquals(1400, db.getVehicleMilestone(id), 0);

        // In miles, 2000 is stored as 2000 × 1.609344 = 3218.688, rounded to 3218.69 km.
        app.setDistanceUnit(2);
        km = open(ActivityAddKM.class, new Intent(main, ActivityAddKM.class));
        type(km, R.id.add_km_ed_km, "2000");
        km.findViewById(R.id.add_km_btn_ok).performClick();
        assertEquals(km.getString(R.string.msg_notice_update_km), message(km, "msgnotice"));
        assertEquals(3218.69, db.getVehicleMilestone(id), 1e-6);

        app.setCurrentIndex(-1); // as when Android brings the screen back after ending the app's process
        km = open(ActivityAddKM.class, new Intent(main, ActivityAddKM.class));
        type(km, R.id.add_km_ed_km, "2500");
        km.findViewById(R.id.add_km_btn_ok).performClick();
        // With no current vehicle, the screen refuses to save and says that no vehicle is chosen.
        assertEquals(km.getString(R.string.msg_error_none_idvec), message(km, "msgnotice"));
    }

    @Test
    public void vehicleSettingsListAndDeleteAfterConfirmation() throws Exception {
        // Dream gets a petrol bill and is saved as the chosen vehicle, so deleting it must drop
        // the bill and move the choice.
        int first = vehicle("Dream", 100, 30, 0);
        int second = vehicle("Cub", 200, 30, 0);
        Fare bill = new Fare(2);
        bill.setDate(Calendar.getInstance());
        bill.setVehicleId(first);
        db.insertPetrolBill(bill);
        DriverUtils.saveSetting(app, "idvec", "" + first);
        MainActivity main = AppRun.startMain(true);
        AppRun.menu(main, R.id.topbar_toggle_right, R.id.right_drawer, 0);
        ListView rows = open(ActivityVehicleConfig.class, started(main)).findViewById(R.id.config_lv);
        assertEquals(2, rows.getAdapter().getCount());

        // Right-drawer item 7 starts the delete screen for a result; that result is later handed
        // back to the main screen by hand.
        AppRun.menu(main, R.id.topbar_toggle_right, R.id.right_drawer, 7);
        ShadowActivity.IntentForResult request = forResult(main);
        ActivityVehicleDel del = open(ActivityVehicleDel.class, request.intent);
        assertEquals("Dream", text(del, R.id.choose_vec));
        // Delete first asks for a yes/no confirmation; OK then deletes and shows the success
        // notice naming the vehicle.
        del.findViewById(R.id.del_vec_btn_del).performClick();
        assertEquals(del.getString(R.string.msg_quest_del),
                ((TextView) dialog(del, "dialogyesno").getDialog().findViewById(R.id.tv_msg)).getText().toString());
        tap(del, "dialogyesno", R.id.btnOk);
        assertEquals(String.format(del.getString(R.string.msg_vec_del_success), "Dream"), message(del, "msgnotice"));
        ok(del, "msgnotice");
        assertTrue(del.isFinishing());
        // Delivering the delete screen's result is what makes the main screen reload the list and
        // make the remaining vehicle current.
        shadowOf(main).receiveResult(request.intent, shadowOf(del).getResultCode(), shadowOf(del).getResultIntent());
        AppRun.idle();
        assertEquals("[Cub, 29X1-Cub]", AppRun.texts(list(main)).toString());
        assertEquals(second, app.getCurrentIndex());
        assertEquals("" + second, DriverUtils.getSetting(main, "idvec"));
        assertEquals(1, db.countVehicles());
        // The deleted vehicle's petrol bills go with it.
        assertTrue(db.getPetrolBillsByVehicle(first).isEmpty());
    }

    @Test
    public void dueVehiclesAreListedAtStartAndTickedOnesMarkedDone() throws Exception {
        // SH's reminder is one day ahead and PCX's thirty; only SH is listed as due below.
        int due = vehicle("SH", 100, 1, 0);
        vehicle("PCX", 100, 30, 0);
        DriverUtils.promptLocationOnStart = true;
        MainActivity main = AppRun.startMain(true);
        // The due vehicle's row, as the list hands it back for the "+" tile when scrolled away.
        ListView list = list(main);
        View tile = list.getAdapter().getView(2, list.getAdapter().getView(0, null, list), list);
        // The recycled tile now shows the due vehicle, and its notice icon is invisible.
        assertEquals(View.INVISIBLE, tile.findViewById(R.id.item_vehicle_img_notice).getVisibility());
        // Drains every request queued during startup, so the check after the long press sees only
        // new ones.
        while (forResult(main) != null) {
        }
        tile.findViewById(R.id.item_vehicle_avatar).performLongClick();
        // A long press on this tile's avatar starts no picker.
        assertNull(forResult(main));
        // The due-vehicle dialog lists SH alone, as a checkbox row.
        ListView rows = dialog(main, "dialogremindvec").getDialog().findViewById(R.id.lv);
        assertEquals(1, rows.getAdapter().getCount());
        TextView row = rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_vec_checkbox_cb);
        assertEquals("SH", row.getText().toString());
        // Ticking SH and pressing OK dismisses the dialog and marks SH's maintenance done, so
        // checkMaintenanceVec turns false.
        row.performClick();
        tap(main, "dialogremindvec", R.id.btnOk);
        assertNull(dialog(main, "dialogremindvec"));
        assertFalse(db.checkMaintenanceVec(due, System.currentTimeMillis(), 100));
    }

    @Test
    public void drawersAndTopbarOpenWhatTheMenusSay() throws Exception {
        MainActivity empty = AppRun.startMain(true);
        // With no vehicles, each of the three shortcuts only shows the empty notice.
        for (int button : new int[]{R.id.topbar_petrol, R.id.topbar_route, R.id.topbar_km}) {
            empty.findViewById(button).performClick();
            assertEquals(empty.getString(R.string.msg_notice_vehicle_empty), message(empty, "msgnotice"));
            ok(empty, "msgnotice");
        }
        vehicle("Exciter", 100, 30, 0);
        int second = vehicle("Jupiter", 100, 30, 0);
        MainActivity main = restart();
        // With two vehicles and none chosen, the km shortcut asks first; index 1 starts the
        // odometer screen and makes the second vehicle current.
        main.findViewById(R.id.topbar_km).performClick();
        pick(main, "dialogchoosevec", 1);
        assertStarted(main, ActivityAddKM.class);
        assertEquals(second, app.getCurrentIndex());
        int[] topbar = {R.id.topbar_petrol, R.id.topbar_route, R.id.topbar_km};
        // Once a vehicle is chosen, petrol, route and km start their screens directly; the route
        // button opens the oil screen.
        Class<?>[] shortcuts = {ActivityFillPetrol.class, ActivityOil.class, ActivityAddKM.class};
        for (int i = 0; i < topbar.length; i++) {
            main.findViewById(topbar[i]).performClick();
            assertStarted(main, shortcuts[i]);
        }

        // Right-drawer items 0 to 7, in order.
        Class<?>[] right = {ActivityVehicleConfig.class, ActivityFillPetrol.class, ActivityOil.class, ActivityParts.class,
                ActivityHisFill.class, ActivityHisOil.class, ActivityHisParts.class, ActivityVehicleDel.class};
        for (int i = 0; i < right.length; i++) {
            AppRun.menu(main, R.id.topbar_toggle_right, R.id.right_drawer, i);
            assertStarted(main, right[i]);
        }

        // The list is left only now, 10 s after it was shown: its delayed banner call fails once it is left.
        AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, 2);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof OverviewFragment);
        // Item 1 returns to the list, showing both vehicles.
        AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, 1);
        assertEquals("[Exciter, 29X1-Exciter, Jupiter, 29X1-Jupiter]", AppRun.texts(list(main)).toString());
        // Item 3 opens the map with no search bundle.
        AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, 3);
        Intent map = started(main);
        assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
        assertNull(map.getBundleExtra("packagesearch"));
        String[] types = {DriverUtils.placeTypeGasStation, DriverUtils.placeTypeAtm, DriverUtils.placeTypeCarRepair,
                DriverUtils.placeTypeCarDealer};
        // Items 4 to 7 open the map searching gas stations, ATMs, car repair and car dealers;
        // items 6 and 7 first ask for a vehicle type and then carry the current vehicle id, while
        // the others carry 0. For i = 6 the expected string is the car-repair type, then 2, then
        // the second id.
        for (int i = 4; i <= 7; i++) {
            AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, i);
            if (i >= 6) {
                pick(main, "dialogchoosevectype", 1);
            }
            Bundle search = started(main).getBundleExtra("packagesearch");
            assertEquals(types[i - 4] + " 2 " + (i >= 6 ? second : 0),
                    search.getString("nearby_type") + " " + search.getInt("googleormyserver") + " " + search.getLong("vecid"));
        }
        // Item 8 loads the deal categories in the background; the wait ends once they are set.
        AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, 8);
        AppRun.waitFor(() -> main.getDealCategories() != null);
        AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, 9);
        assertStarted(main, ActivitySetting.class);
        AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, 10);
        assertStarted(main, ActivityAbout.class);
        // Item 11 asks to exit, and OK finishes the activity.
        AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, 11);
        tap(main, "dialogYesNo", R.id.btnOk);
        assertTrue(main.isFinishing());
    }

    private static String[] strings(String language, int array) {
        // Builds resources for the given locale on a separate context, so the expected texts don't
        // depend on the locale the app has applied.
        Configuration config = new Configuration();
        config.setLocale(new Locale(language));
        return RuntimeEnvironment.getApplication().createConfigurationContext(config).getResources().getStringArray(array);
    }

    private static String leftItem(MainActivity main, int position) {
        // The drawer's first row holds the language flags, so array entry n sits at drawer
        // position n + 1.
        ListView left = main.findViewById(R.id.left_drawer);
        return AppRun.texts(left.getAdapter().getView(position, null, left)).get(0);
    }

    /**
     * First start: the language of the country of the location (the test location is Hanoi),
     * looked up again at the next start while a start offline found none; later starts keep the
     * saved language, from that start or from a flag.
     */
    @Test
    public void languageFollowsTheCountryAtFirstStartAndTheFlags() throws Exception {
        // The offline first start finds no country, so the next start, online, looks it up and
        // saves "vi"; a third start keeps it.
        AppRun.online(false);
        AppRun.startMain(true);
        AppRun.online(true);
        restart();
        MainActivity main = restart();
        assertEquals("vi", DriverUtils.getSetting(main, "language"));
        assertEquals(strings("vi", R.array.arr_menu_left)[0], leftItem(main, 1));

        ListView left = main.findViewById(R.id.left_drawer);
        // The flags on the drawer's first row switch the saved language and relabel both drawers;
        // settle lets the screen redraw first.
        left.getChildAt(0).findViewById(R.id.item_img_en).performClick();
        AppRun.settle(main);
        assertEquals("en", DriverUtils.getSetting(main, "language"));
        assertEquals(strings("en", R.array.arr_menu_left)[0], leftItem(main, 1));
        assertEquals(strings("en", R.array.arr_menu_right)[0], AppRun.texts(((ListView) main.findViewById(R.id.right_drawer)).getChildAt(0)).get(0));
        left.getChildAt(0).findViewById(R.id.item_img_vn).performClick();
        AppRun.settle(main);
        assertEquals(strings("vi", R.array.arr_menu_left)[1], leftItem(main, 2));
        // A restart keeps the last flag's choice.
        assertEquals(strings("vi", R.array.arr_menu_left)[1], leftItem(restart(), 2));
    }

    @Test
    public void settingsAboutAndBackOnTheList() throws Exception {
        int id = vehicle("Nouvo", 100, 30, 0);
        vehicle("Janus", 100, 30, 0);
        MainActivity main = AppRun.startMain(true);
        AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, 9);
        ActivitySetting settings = open(ActivitySetting.class, started(main));
        // Picking mile, gallon and vehicle 0 saves "2", "2" and the first id, both in the settings
        // and in AppData.
        settings.findViewById(R.id.setting_unit_distance).performClick();
        dialog(settings, "unitdistance").getDialog().findViewById(R.id.id_mile).performClick();
        tap(settings, "unitdistance", R.id.popup_btn_OK);
        settings.findViewById(R.id.setting_unit_volume).performClick();
        dialog(settings, "unitvolume").getDialog().findViewById(R.id.id_gallon).performClick();
        tap(settings, "unitvolume", R.id.popup_btn_OK);
        settings.findViewById(R.id.setting_choice_vec).performClick();
        pick(settings, "choicevec", 0);
        assertEquals("2 2 " + id, DriverUtils.getSetting(main, "un_distance") + " " + DriverUtils.getSetting(main, "un_petrol")
                + " " + DriverUtils.getSetting(main, "idvec"));
        assertEquals(2 + " " + 2 + " " + id, app.getDistanceUnit() + " " + app.getVolumeUnit() + " " + app.getCurrentIndex());
        // On resume, the topbar km label uses the miles unit name.
        back(main);
        assertEquals(String.format(main.getString(R.string.label_topbar_check_km), main.getString(R.string.label_name_unit_distance_miles)),
                text(main, R.id.topbar_tv_km));

        AppRun.menu(main, R.id.topbar_toggle_left, R.id.left_drawer, 10);
        ActivityAbout about = open(ActivityAbout.class, started(main));
        // The about screen's action bar carries its title.
        assertEquals(about.getString(R.string.label_about), about.getSupportActionBar().getTitle().toString());

        // Back on the list asks to exit; Cancel keeps the activity running.
        main.onBackPressed();
        assertEquals(main.getString(R.string.msg_exit),
                ((TextView) dialog(main, "dialogYesNo").getDialog().findViewById(R.id.tv_msg)).getText().toString());
        tap(main, "dialogYesNo", R.id.btnCancel);
        assertFalse(main.isFinishing());
    }
}
