/*
 * Robolectric tests for the app's scheduled background work: the daily reminder alarm and the
 * repeating location service. The first test starts MainActivity and finds the alarm whose
 * PendingIntent targets RunAlarmBroadcastReceiver. It checks the alarm's time and interval, then
 * cancels it and sends a boot broadcast to see it set again, and fires it before and after seeding
 * due items to check the one grouped notification. The second test starts the service from its
 * alarm's intent, binds ActivityMap to it and feeds simulated fixes, then checks which last-known
 * fix LocationFinder picks. AppRun.idle follows each send, broadcast or fix so queued main-looper
 * work has run before anything is asserted.
 */
package dvms.driverplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

import dvms.driverplus.database.DriverDatabase;
import dvms.driverplus.location.LocationFinder;
import dvms.driverplus.model.Ride;
import dvms.driverplus.model.Trip;
import dvms.driverplus.searchview.PlaceProvider;
import dvms.driverplus.service.GetCurrentLocation;
import dvms.driverplus.service.RunAlarmBroadcastReceiver;
import dvms.driverplus.util.DriverUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;

/** Issue 9: the daily reminder check and the location kept in the background. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * JUnit makes a new instance for each test method, so these fields are fresh per test but
     * share Robolectric's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow lists the scheduled alarms that alarm() searches, and the reboot step cancels
     * through it.
     */
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void dailyCheckListsWhatIsDueAndSurvivesAReboot() throws Exception {
        // The vehicle is inserted before MainActivity starts, so it already exists when the app
        // first loads.
        DriverDatabase db = new DriverDatabase(app);
        long vios = db.insertVehicle(AppRun.vehicle("Vios", 9800, 20));
        AppRun.startMain(true);
        // Throws AssertionError if startMain set no alarm for the receiver.
        ScheduledAlarm daily = alarm(RunAlarmBroadcastReceiver.class);
        Calendar at = Calendar.getInstance();
        // Going through a local Calendar checks hour and minute in the device's time zone rather
        // than as raw epoch millis.
        at.setTimeInMillis(daily.getTriggerAtMs());
        // Packing the three values into lists makes one failure message show all of them: 9, 0 and
        // INTERVAL_DAY (86,400,000 ms).
        assertEquals(Arrays.asList(9, 0, AlarmManager.INTERVAL_DAY),
                Arrays.asList(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), daily.getIntervalMs()));

        // A reboot clears the alarms; the boot broadcast sets the daily one again.
        alarms.cancel(daily.operation);
        // Robolectric delivers this to receivers registered for BOOT_COMPLETED; idle runs them, so
        // alarm() finds the new alarm or throws.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRun.idle();
        // Looked up again because the earlier ScheduledAlarm's operation was cancelled.
        daily = alarm(RunAlarmBroadcastReceiver.class);

        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the PendingIntent runs the receiver as the alarm would; with nothing due yet it
        // must post no notification.
        daily.operation.send();
        AppRun.idle();
        assertEquals(0, shadowOf(notes).size());

        // Oil due by km (9800 of 10000), a part due tomorrow, a second vehicle's maintenance in 2 days.
        Trip oil = new Trip(2);
        oil.setDate(Calendar.getInstance());
        oil.setMilestone(9800);
        db.insertOilBill(oil, vios);
        // Last change set 30 days back (30 × 86,400,000 ms before now), with 10000 as the km
        // limit.
        db.updateMaintenanceOil(vios, System.currentTimeMillis() - 86400000L * 30, 10000);
        Ride part = new Ride(2);
        part.setPartName("Brake pads");
        part.setDate(Calendar.getInstance());
        // The part's reminder time is now plus one day, with 0 passed as its km figure.
        db.insertMaintenancePart(vios, System.currentTimeMillis() + 86400000L, 0, db.insertPartsBill(part, vios));
        db.insertVehicle(AppRun.vehicle("Wave", 0, 2));
        daily.operation.send();
        AppRun.idle();

        // Three due items across two vehicles still produce a single notification.
        assertEquals(1, shadowOf(notes).size());
        Notification note = shadowOf(notes).getAllNotifications().get(0);
        // Arrays.toString turns the CharSequence array into text, so the lines compare as strings
        // in the order oil, parts, vehicle.
        assertEquals(Arrays.toString(new String[]{app.getString(R.string.label_notify_oil) + " Vios",
                        app.getString(R.string.label_notify_parts) + " Vios", app.getString(R.string.label_notify_vec) + " Wave"}),
                Arrays.toString(note.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        // The notification's tap intent must open MainActivity.
        assertEquals(new ComponentName(app, MainActivity.class),
                shadowOf(note.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void locationServiceSavesAndHandsOnEachFix() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        MainActivity main = AppRun.startMain(true);
        // currentLatLng is private, so it is read by reflection; a delta of 0 demands the exact
        // test latitude.
        assertEquals(AppRun.LAT, ((LatLng)
                ReflectionHelpers.getField(main, "currentLatLng")).latitude, 0);

        // The 2-minute alarm starts the service, which saves each fix and hands it to ActivityMap.
        ScheduledAlarm every2min = alarm(GetCurrentLocation.class);
        // The location alarm must start a service, not send a broadcast.
        assertTrue(shadowOf(every2min.operation).isServiceIntent());
        assertEquals(120000L, every2min.getIntervalMs());
        // Built from the alarm's own saved intent and started once (flags 0, startId 1), as the
        // alarm firing would start it.
        ServiceController<GetCurrentLocation> service = Robolectric.buildService(GetCurrentLocation.class,
                shadowOf(every2min.operation).getSavedIntent()).create().startCommand(0, 1);
        // Robolectric hands this binder to any bindService call for the GetCurrentLocation
        // component, so ActivityMap built next connects to this running service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GetCurrentLocation.class),
                service.get().onBind(null));
        Robolectric.buildActivity(ActivityMap.class).setup();
        AppRun.idle();
        // After idle the fix must be saved through DriverUtils and also published as the string
        // "21.03" in PlaceProvider.latitude.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 21.03, 105.85, 0));
        AppRun.idle();
        assertEquals(21.03, DriverUtils.getSavedLocation(app).getLatitude(), 0);
        assertEquals("21.03", PlaceProvider.latitude);

        // LocationFinder reports the newer last-known fix of the two providers, or null, then the next live fix.
        Location[] got = new Location[1];
        // A one-element array holds the result because the anonymous callback can capture only
        // effectively final locals.
        LocationFinder finder = new LocationFinder(app, new LocationFinder.LocationCallback() {
            @Override public void onLocation(Location location) {
                got[0] = location;
            }
        });
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 10.0, 106.0, 0));
        // The network fix is 60,000 ms older than the GPS one, so startUpdates must report the GPS
        // latitude 10.0 at once.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 11.0, 106.0, -60000));
        finder.startUpdates();
        assertEquals(10.0, got[0].getLatitude(), 0);
        // A live fix replaces the reported value once the looper runs.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 12.0, 106.0, 0));
        AppRun.idle();
        assertEquals(12.0, got[0].getLatitude(), 0);
        // With both last-known fixes cleared, startUpdates reports null.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        finder.startUpdates();
        assertNull(got[0]);
    }

    /**
     * The fix's time is now plus age milliseconds; a negative age makes it older.
     */
    private static Location fix(String provider, double lat, double lng, long age) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis() + age);
        return fix;
    }

    /** The scheduled alarm whose PendingIntent targets the given component. */
    private ScheduledAlarm alarm(Class<?> target) {
        // Returns the first alarm whose saved intent's component class name equals the target's
        // full name.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(target.getName())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + target.getSimpleName());
    }
}
