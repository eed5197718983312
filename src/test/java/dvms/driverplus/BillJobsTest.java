/*
 * Robolectric tests for the bill forms (petrol, oil change, parts) and their three history
 * screens. Each test seeds vehicles and bills straight through DriverDatabase, starts MainActivity
 * with saved settings via start(), and opens a screen from the right drawer by item position. It
 * then drives the views and reads results back from the database, the latest alert dialog, toasts
 * or the exported CSV file. The helpers lean on Robolectric's global state: notice() and
 * dialogView() idle the main looper first so a posted dialog or fragment exists, and rows() lays
 * the ListView out so its child rows exist. Setting un_distance or un_petrol to "2" makes the
 * forms show miles or gallons, while the database is checked in km and litres.
 */
package dvms.driverplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static dvms.driverplus.AppRun.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.model.AppData;
import dvms.driverplus.model.Fare;
import dvms.driverplus.model.Ride;
import dvms.driverplus.model.Trip;
import dvms.driverplus.util.DriverUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Bills and history (issue 8): the forms, the histories, CSV export and reminders. */
@RunWith(RobolectricTestRunner.class)
public class BillJobsTest {

    /**
     * Each call opens a new DriverDatabase on the same application; tests use it both to seed rows
     * and to check what the screens saved.
     */
    private static DriverDatabase db() {
        return new DriverDatabase(RuntimeEnvironment.getApplication());
    }

    private static void vehicle(String name, double km) {
        // Ids follow insertion order here: the first vehicle inserted is 1 and the second is 2, as
        // petrolFillInMilesAndGallons relies on.
        db().insertVehicle(AppRun.vehicle(name, km, 365));
    }

    /** The app started in English with these settings, vehicle 1 chosen before. */
    private static MainActivity start(String... settings) throws Exception {
        // Saved before MainActivity starts so it reads them at launch; English is needed because
        // the messages below are compared as English text.
        DriverUtils.saveSetting(RuntimeEnvironment.getApplication(), "is_getlang", "1");
        DriverUtils.saveSetting(RuntimeEnvironment.getApplication(), "language", "en");
        DriverUtils.saveSetting(RuntimeEnvironment.getApplication(), "idvec", "1");
        // Extra settings come as key, value pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < settings.length; i += 2) {
            DriverUtils.saveSetting(RuntimeEnvironment.getApplication(), settings[i], settings[i + 1]);
        }
        MainActivity main = AppRun.startMain(true);
        // Drains every queued started-activity intent, so later getNextStartedActivity calls see
        // only what the test triggers.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission prompts
        }
        return main;
    }

    /** Opens the right drawer from the topbar and taps the item; returns the screen it starts. */
    private static <T extends Activity> T openFromRightMenu(MainActivity main, int position, Class<T> cls) throws Exception {
        AppRun.menu(main, R.id.topbar_toggle_right, R.id.right_drawer, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // At most one intent from the ads. package is skipped before the target class is checked.
        if (intent.getComponent().getClassName().startsWith("ads.")) {
            intent = shadowOf(main).getNextStartedActivity(); // the full-screen house ad
        }
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built from the captured intent so its extras reach the screen; setup runs create, start
        // and resume.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String notice() {
        AppRun.idle();
        // Idling first lets a dialog shown from posted work appear; if none was shown, an earlier
        // dialog's message is returned.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static View dialogView(FragmentActivity a, String tag) {
        AppRun.idle();
        // Looks the DialogFragment up by its tag; its view exists only after the looper has run
        // the fragment transaction.
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Taps a reminder date field and picks a quick choice; returns the stored time. */
    private static long remindIn(FragmentActivity a, View field, int choice) {
        field.performClick();
        // choice is the id of a quick option in the reminddate dialog, and the result is read from
        // the field's TAG_CHOOSE_DATE tag where the form keeps it.
        dialogView(a, "reminddate").findViewById(choice).performClick();
        AppRun.idle();
        return (Long) field.getTag(R.id.TAG_CHOOSE_DATE);
    }

    private static Calendar day(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence m - 1; the time is fixed at 10:00:00.000 so
        // histories and CSV rows show "10:00".
        c.set(y, m - 1, d, 10, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static void petrolBill(Calendar date, double price, double litres, double km, String station) {
        // Every petrol bill seeded here belongs to vehicle 1.
        Fare bill = new Fare(2);
        bill.setDate(date);
        bill.setPrice(price);
        bill.setCapacity(litres);
        bill.setMilestone(km);
        bill.setPetrolStation(station);
        bill.setNote("");
        bill.setVehicleId(1);
        db().insertPetrolBill(bill);
    }

    /** Taps a date field of the search row and picks the day in the date picker. */
    private static void pickDay(View field, int y, int m, int d) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The same zero-based month shift as day().
        picker.updateDate(y, m - 1, d);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    /** Picks the day in a form's date picker, then opens the picker again and cancels it. */
    private static void pickDayThenCancel(View field, int y, int m, int d) {
        pickDay(field, y, m, d);
        // Reopening and cancelling checks that cancel keeps the picked date; the tests then expect
        // 2025-05-10 to be saved.
        field.performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
    }

    private static String savedDay(Calendar date) {
        // Formats the saved bill's date in local time as yyyy-MM-dd.
        return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
    }

    /** The rows of the list as shown, the search and title rows first. */
    private static ListView rows(Activity a, int id) {
        ListView list = a.findViewById(id);
        // A fixed 320 × 2000 px layout makes the ListView create its child views; before layout
        // getChildAt returns null. Child 0 is the search row, 1 the title row, and bills start at
        // 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        return list;
    }

    private static List<String> exported(String prefix) throws Exception {
        // The first file in driverplus/dataexport whose name starts with the prefix is read, and
        // the notice must name that same path.
        File dir = new File(Environment.getExternalStorageDirectory(), "driverplus/dataexport");
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith(prefix)) {
                assertEquals("Saved to " + f.getPath(), notice());
                return Files.readAllLines(f.toPath());
            }
        }
        throw new AssertionError("no " + prefix + " file");
    }

    @Test
    public void petrolFillInMilesAndGallons() throws Exception {
        vehicle("Wave", 1000);
        vehicle("Vios", 5000);
        // Both unit settings set to "2" switch this form to miles and gallons.
        MainActivity main = start("un_distance", "2", "un_petrol", "2");
        ActivityFillPetrol form = openFromRightMenu(main, 1, ActivityFillPetrol.class);
        TextView choice = form.findViewById(R.id.fill_petrol_choice);
        // Vehicle 1 is preselected through the idvec setting.
        assertEquals("Wave - 29X1-Wave", choice.getText().toString());

        // An odometer of "." counts as empty; each message in the notice ends with a newline.
        type(form, R.id.ed_fill_petrol_km_fill_petrol, ".");
        form.findViewById(R.id.fill_petrol_btn_save).performClick();
        assertEquals("Please enter the price.\nPlease enter the odometer reading.\n", notice());

        choice.performClick();
        ListView vehicles = dialogView(form, "choosevec").findViewById(R.id.lv);
        // Picks list row 1, the second vehicle (id 2), in the choosevec dialog.
        vehicles.performItemClick(vehicles.getAdapter().getView(1, null, vehicles), 1, 0);
        assertEquals("Vios - 29X1-Vios", choice.getText().toString());
        type(form, R.id.ed_fill_petrol_price, "150000");
        // The price field shows thousands separators as it is typed: 150000 becomes 150,000.
        assertEquals("150,000", ((EditText) form.findViewById(R.id.ed_fill_petrol_price)).getText().toString());
        type(form, R.id.ed_fill_petrol_capacity, "2");
        type(form, R.id.ed_fill_petrol_km_fill_petrol, "3000");
        form.findViewById(R.id.fill_petrol_btn_save).performClick();
        // 3000 miles is below the Vios's 5000 km shown in miles, so saving is refused.
        assertEquals("The new Miles must be more than the current " + DriverUtils.kmToMiles(5000) + " Miles.", notice());

        type(form, R.id.ed_fill_petrol_km_fill_petrol, "3200");
        form.findViewById(R.id.fill_petrol_btn_save).performClick();
        assertEquals("Petrol bill saved.", notice());
        // The odometer is stored in km, only the chosen vehicle's changes, and 2 gallons are
        // stored as litres.
        assertEquals(DriverUtils.milesToKm(3200), db().getVehicleMilestone(2), 0.001);
        assertEquals(1000, db().getVehicleMilestone(1), 0.001);
        assertEquals(DriverUtils.gallonsToLiters(2), db().getPetrolBillsByVehicle(2).get(0).getCapacity(), 0.001);

        ((AppData) form.getApplication()).setCurrentIndex(-1); // as when Android brings the form back after ending the app's process
        // Rebuilt with current index -1, the form has no vehicle, so saving asks for one.
        form = Robolectric.buildActivity(ActivityFillPetrol.class).setup().get();
        type(form, R.id.ed_fill_petrol_price, "150000");
        type(form, R.id.ed_fill_petrol_km_fill_petrol, "3300");
        form.findViewById(R.id.fill_petrol_btn_save).performClick();
        assertEquals("Please choose a vehicle.\n", notice());
    }

    @Test
    public void oilChange() throws Exception {
        vehicle("Wave", 1000);
        ActivityOil form = openFromRightMenu(start(), 2, ActivityOil.class);
        AutoCompleteTextView oilType = form.findViewById(R.id.ed_oil_type);
        // The oil type field's first suggestion.
        assertEquals("5W-30", oilType.getAdapter().getItem(0));

        // An empty form reports four missing fields; here the last message has no trailing
        // newline.
        form.findViewById(R.id.oil_btn_save).performClick();
        assertEquals("Please enter the odometer reading.\nPlease enter the oil type.\nPlease enter the price.\n"
                + "Please choose a date.", notice());

        type(form, R.id.ed_oil_milestone, "900");
        oilType.setText("Motul 7100");
        type(form, R.id.ed_oil_price, "120000");
        // The three-month choice stores the end of the chosen day, 23:59:59.999, and the field
        // shows it as d-M-yyyy.
        long due = remindIn(form, form.findViewById(R.id.oil_reminder_ed_date), R.id.popup_tv_three_month);
        assertEquals(new SimpleDateFormat("d-M-yyyy").format(due),
                ((TextView) form.findViewById(R.id.oil_reminder_ed_date)).getText().toString());
        assertEquals("23:59:59.999", new SimpleDateFormat("HH:mm:ss.SSS").format(due));
        // Ticks the km reminder, set to 4500 km.
        form.findViewById(R.id.oil_check_km).performClick();
        type(form, R.id.oil_reminder_ed_km, "4500");
        form.findViewById(R.id.oil_btn_save).performClick();
        // An odometer of 900 is below the vehicle's 1000 km.
        assertEquals("The new Km must be more than the current 1000.0 Km.", notice());

        type(form, R.id.ed_oil_milestone, "1500");
        // "4,500" with a separator is rejected as the reminder km, and nothing is saved.
        type(form, R.id.oil_reminder_ed_km, "4,500");
        form.findViewById(R.id.oil_btn_save).performClick();
        assertEquals("Please enter the km.", notice());
        assertTrue(db().getOilBillsByVehicle(1).isEmpty());
        type(form, R.id.oil_reminder_ed_km, "4500");
        pickDayThenCancel(form.findViewById(R.id.ed_oil_date), 2025, 5, 10);
        form.findViewById(R.id.oil_btn_save).performClick();
        assertEquals("Oil change saved.", notice());
        assertEquals("Motul 7100", db().getOilBillsByVehicle(1).get(0).getOilType());
        assertEquals("2025-05-10", savedDay(db().getOilBillsByVehicle(1).get(0).getDate()));
        // Saving raises the vehicle's odometer to 1500 and adds the new oil type to the stored
        // types.
        assertEquals(1500, db().getVehicleMilestone(1), 0.001);
        assertTrue(db().getTypeOils().contains("Motul 7100"));
        long now = System.currentTimeMillis();
        // Worked numbers: now at 1500 km is not due, 4200 km (300 below the 4500 reminder) is due,
        // and one hour (3,600,000 ms) before the due time is due.
        assertFalse(db().checkOilState(1, now, 1500));
        assertTrue(db().checkOilState(1, now, 4200));
        assertTrue(db().checkOilState(1, due - 3600000, 1500));

        ((AppData) form.getApplication()).setDistanceUnit(2); // miles chosen in the settings
        // Rebuilt with miles as the distance unit and the date reminder toggled; 900 miles is
        // checked against 1500 km shown in miles.
        form = Robolectric.buildActivity(ActivityOil.class).setup().get();
        type(form, R.id.ed_oil_milestone, "900");
        type(form, R.id.ed_oil_type, "Motul 7100");
        type(form, R.id.ed_oil_price, "120000");
        form.findViewById(R.id.oil_check_date).performClick();
        form.findViewById(R.id.oil_btn_save).performClick();
        assertEquals("The new Miles must be more than the current " + DriverUtils.kmToMiles(1500) + " Miles.", notice());
    }

    @Test
    public void partsBill() throws Exception {
        vehicle("Wave", 1000);
        ActivityParts form = openFromRightMenu(start(), 3, ActivityParts.class);
        type(form, R.id.ed_parts_name, "Brake pad");
        type(form, R.id.ed_parts_numof, "2");
        type(form, R.id.ed_parts_price, "350000");
        // The one-month quick choice.
        long due = remindIn(form, form.findViewById(R.id.parts_reminder_ed_date), R.id.popup_tv_one_month);
        pickDayThenCancel(form.findViewById(R.id.ed_parts_date), 2025, 5, 10);
        // The km reminder with "4,000" is rejected and nothing saved; unticking it again lets the
        // bill save with only the date reminder.
        form.findViewById(R.id.parts_check_km).performClick();
        type(form, R.id.parts_reminder_ed_km, "4,000");
        form.findViewById(R.id.parts_btn_save).performClick();
        assertEquals("Please enter the km.", notice());
        assertTrue(db().getPartsBillsByVehicle(1).isEmpty());
        form.findViewById(R.id.parts_check_km).performClick();
        form.findViewById(R.id.parts_btn_save).performClick();
        assertEquals("Parts bill saved.", notice());
        assertEquals("2025-05-10", savedDay(db().getPartsBillsByVehicle(1).get(0).getDate()));
        assertEquals(2, db().getPartsBillsByVehicle(1).get(0).getQuantity());
        assertEquals("Brake pad", db().getRemindParts(1).get(0).getPartName());
        // Not due now at 1000 km, but due one hour before the one-month time.
        assertFalse(db().checkPartState(1, System.currentTimeMillis(), 1000));
        assertTrue(db().checkPartState(1, due - 3600000, 1000));
    }

    @Test
    public void petrolHistoryFindTickDeleteExport() throws Exception {
        vehicle("Wave", 1000);
        // Two bills, March and April, at 1100 and 1300 km.
        petrolBill(day(2024, 3, 10), 100000, 3, 1100, "Shell");
        petrolBill(day(2024, 4, 5), 50000, 1.5, 1300, "Petrolimex");
        // With un_petrol set to "2", volumes show in gallons.
        ActivityHisFill his = openFromRightMenu(start("un_petrol", "2"), 4, ActivityHisFill.class);
        ListView list = rows(his, R.id.his_fill_lv);
        // endsWith skips the search-row texts; bills appear oldest first, the time on a second
        // line under the date.
        assertTrue(String.join("|", AppRun.texts(list)).endsWith("Odometer (Km)|2024-03-10\n10:00|"
                + DriverUtils.litersToGallons(3) + "gallon|100,000|1100.0|2024-04-05\n10:00|"
                + DriverUtils.litersToGallons(1.5) + "gallon|50,000|1300.0"));

        // A long press opens the detail dialog without ticking the row.
        AppRun.longPress(list.getChildAt(2).findViewById(R.id.item_his_fill_rela));
        assertTrue(AppRun.texts(dialogView(his, "detailpetrol")).contains("Petrol station: Shell"));
        assertFalse(((CheckBox) rows(his, R.id.his_fill_lv).getChildAt(2).findViewById(R.id.item_his_fill_check)).isChecked());

        View search = list.getChildAt(0);
        // From 1 April to 1 March is rejected; to 30 April leaves one bill, so 3 children: search,
        // title and the April row.
        pickDay(search.findViewById(R.id.his_date_from), 2024, 4, 1);
        pickDay(search.findViewById(R.id.his_date_to), 2024, 3, 1);
        search.findViewById(R.id.his_btn_find).performClick();
        assertEquals("Please choose the dates to search.", notice());
        pickDay(search.findViewById(R.id.his_date_to), 2024, 4, 30);
        search.findViewById(R.id.his_btn_find).performClick();
        list = rows(his, R.id.his_fill_lv);
        assertEquals(3, list.getChildCount());

        // Only the filtered bill is exported, with the raw price and the time as dd-MM-yyyy HH:mm.
        shadowOf(his).clickMenuItem(R.id.action_export_csv);
        assertEquals(Arrays.asList("No.,Price,Volume,Odometer,Petrol station,Time,Note", "2,50000.0,1.5,1300.0,Petrolimex,05-04-2024 10:00,"),
                exported("HistoryPetroll_Wave_"));
        // Exporting leaves the list unchanged: search, title and one bill.
        assertEquals(3, list.getAdapter().getCount());

        // A plain tap ticks the row and totals 50,000; deleting leaves only the March bill in the
        // database and the two header rows in the list.
        list.getChildAt(2).findViewById(R.id.item_his_fill_rela).performClick();
        assertEquals("50,000", ((TextView) his.findViewById(R.id.his_fill_total)).getText().toString());
        his.findViewById(R.id.his_fill_del).performClick();
        assertEquals(1, db().getPetrolBillsByVehicle(1).size());
        assertEquals(2, list.getAdapter().getCount());
        // Asked twice with no bills, each export gives the same notice.
        for (int i = 0; i < 2; i++) {
            shadowOf(his).clickMenuItem(R.id.action_export_csv);
            assertEquals("Nothing to export.", notice());
        }
    }

    @Test
    public void oilHistoryExportAndReminder() throws Exception {
        vehicle("Wave", 1000);
        // Bills on 15 January and 15 February: prices 100000 and 200000, odometers 2000 and 3000.
        for (int i = 1; i <= 2; i++) {
            Trip bill = new Trip(2);
            bill.setDate(day(2024, i, 15));
            bill.setPrice(i * 100000);
            bill.setOilType("10W-40");
            bill.setMilestone(1000 + i * 1000);
            bill.setNote("n" + i);
            db().insertOilBill(bill, 1);
        }
        ActivityHisOil his = openFromRightMenu(start(), 5, ActivityHisOil.class);
        ListView list = rows(his, R.id.his_oil_lv);
        assertTrue(String.join("|", AppRun.texts(list)).endsWith("|1|2024-01-15\n10:00|10W-40|100,000|2000.0|"
                + "2|2024-02-15\n10:00|10W-40|200,000|3000.0"));
        // Ticking all totals 100,000 + 200,000 = 300,000.
        his.findViewById(R.id.his_oil_all).performClick();
        assertEquals("300,000", ((TextView) his.findViewById(R.id.his_oil_total)).getText().toString());
        AppRun.later(100); // the list redraws the ticked rows
        // Child 3 is the second bill; the long press opens its details and leaves the ticks and
        // total unchanged.
        AppRun.longPress(rows(his, R.id.his_oil_lv).getChildAt(3).findViewById(R.id.item_his_oil_rela));
        assertTrue(AppRun.texts(dialogView(his, "detailoil")).contains("Note: n2"));
        assertEquals("300,000", ((TextView) his.findViewById(R.id.his_oil_total)).getText().toString());

        shadowOf(his).clickMenuItem(R.id.action_export_csv);
        assertEquals(Arrays.asList("No.,Price,Oil type,Odometer,Time,Note", "1,100000.0,10W-40,2000.0,15-01-2024 10:00,n1",
                "2,200000.0,10W-40,3000.0,15-02-2024 10:00,n2"), exported("HistoryOil_Wave_"));
        // Two header rows plus two bills.
        assertEquals(4, list.getAdapter().getCount());

        // The options menu is inflated into a RoboMenu so the second item's title can be read.
        Menu menu = new RoboMenu(his);
        his.onCreateOptionsMenu(menu);
        assertEquals("Edit oil reminder", menu.getItem(1).getTitle().toString());
        shadowOf(his).clickMenuItem(R.id.action_edit_remind);
        View reminder = dialogView(his, "dialogremindoil");
        // Six months, with a km reminder: "." is rejected, then 4000 saves and a toast confirms
        // it.
        long due = remindIn(his, reminder.findViewById(R.id.oil_reminder_ed_date), R.id.popup_tv_six_month);
        reminder.findViewById(R.id.oil_check_km).performClick();
        ((EditText) reminder.findViewById(R.id.oil_reminder_ed_km)).setText(".");
        reminder.findViewById(R.id.id_btn_ok).performClick();
        assertEquals("Please enter the km.", notice());
        ((EditText) reminder.findViewById(R.id.oil_reminder_ed_km)).setText("4000");
        reminder.findViewById(R.id.id_btn_ok).performClick();
        assertEquals("Reminder saved.", ShadowToast.getTextOfLatestToast());
        // Due one hour before the new time, at 1000 km.
        assertTrue(db().checkOilState(1, due - 3600000, 1000));
    }

    @Test
    public void partsHistoryExportReminderDelete() throws Exception {
        vehicle("Wave", 1000);
        Ride bill = new Ride(2);
        bill.setDate(day(2024, 5, 20));
        bill.setPrice(350000);
        bill.setPartName("Brake pad");
        bill.setQuantity(2);
        bill.setNote("front, left");
        // The part's reminder is set for 20 June 2024 with 0 as its km.
        db().insertMaintenancePart(1, day(2024, 6, 20).getTimeInMillis(), 0, db().insertPartsBill(bill, 1));
        ActivityHisParts his = openFromRightMenu(start(), 6, ActivityHisParts.class);
        ListView list = rows(his, R.id.his_parts_lv);
        assertTrue(String.join("|", AppRun.texts(list)).endsWith("|2024-05-20|Brake pad|2|350,000"));
        // performLongClick here, rather than AppRun.longPress, opens the same kind of detail
        // dialog.
        list.getChildAt(2).findViewById(R.id.item_his_parts_rela).performLongClick();
        assertTrue(AppRun.texts(dialogView(his, "detailparts")).contains("Quantity: 2"));

        shadowOf(his).clickMenuItem(R.id.action_export_csv);
        // The note holding a comma is quoted in the CSV, and the unset odometer is 0.0.
        assertEquals(Arrays.asList("No.,Price,Part,Quantity,Odometer,Time,Note", "1,350000.0,Brake pad,2,0.0,20-05-2024 10:00,\"front, left\""),
                exported("HistoryParts_Wave_"));

        shadowOf(his).clickMenuItem(R.id.action_edit_remind);
        // Edit reminder lists parts reminders; tapping one opens its own dialog, titled with the
        // part name.
        dialogView(his, "dialogremindparts").findViewById(R.id.item_part_tv).performClick();
        View reminder = dialogView(his, "dialogparts");
        assertEquals("Parts reminder\nBrake pad", ((TextView) reminder.findViewById(R.id.popup_title)).getText().toString());
        // The nine-month quick choice.
        long due = remindIn(his, reminder.findViewById(R.id.oil_reminder_ed_date), R.id.popup_tv_nine_month);
        reminder.findViewById(R.id.id_btn_ok).performClick();
        assertEquals("Reminder saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(db().checkPartState(1, due - 3600000, 1000));

        // Ticking the checkbox totals the bill; deleting it also removes its reminder, so edit
        // reminder then finds no parts.
        list.getChildAt(2).findViewById(R.id.item_his_parts_check).performClick();
        assertEquals("350,000", ((TextView) his.findViewById(R.id.his_parts_total)).getText().toString());
        his.findViewById(R.id.his_parts_del).performClick();
        assertTrue(db().getRemindParts(1).isEmpty());
        shadowOf(his).clickMenuItem(R.id.action_edit_remind);
        assertEquals("No parts chosen.", ShadowToast.getTextOfLatestToast());
    }
}
