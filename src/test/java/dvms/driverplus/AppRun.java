package dvms.driverplus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ads.lib.HttpUtils;
import dvms.driverplus.model.Member;
import dvms.driverplus.service.GetCurrentLocation;
import dvms.driverplus.util.DriverUtils;
import dvms.driverplus.util.HttpPoster;
import standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Robolectric as a user would: the stand-in server up and the app's three server
 * settings pointed at it, Wi-Fi connected, GPS and network location on with a fix at Hoan Kiem lake,
 * and MainActivity started through its permission prompts, each answered as the user taps it.
 */
public final class AppRun {
    public static final double LAT = 21.0288, LNG = 105.8525;
    private static StandInServer server;
    private static GetCurrentLocation locationService;

    private AppRun() {
    }

    /** Starts the stand-in server once and points the app at it; connects Wi-Fi; sets the location. */
    public static void device() throws Exception {
        if (server == null) {
            server = StandInServer.start(0);
        }
        DriverUtils.googleApiUrl = server.baseUrl();
        HttpPoster.serverUrl = server.baseUrl() + "/api.php";
        HttpUtils.serverUrl = server.baseUrl() + "/ads.php";
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            // Robolectric's network infos have no type name; a device's say WIFI or MOBILE.
            ReflectionHelpers.setField(info, "mTypeName",
                    info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
            Location fix = new Location(provider);
            fix.setLatitude(LAT);
            fix.setLongitude(LNG);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).setLastKnownLocation(provider, fix);
        }
    }

    /** Wi-Fi and mobile data connected, or both lost. */
    public static void online(boolean connected) {
        for (NetworkInfo info : ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
    }

    public static StandInServer server() {
        return server;
    }

    /** A vehicle as the add form leaves it: registration "29X1-" + name, Honda, bought today. */
    public static Member vehicle(String name, double km, int remindInDays) {
        Member vehicle = new Member();
        vehicle.setName(name);
        vehicle.setRegNumber("29X1-" + name);
        vehicle.setManufacturer("Honda");
        vehicle.setDate(Calendar.getInstance());
        vehicle.setKmBuy(km);
        Calendar remind = Calendar.getInstance();
        remind.add(Calendar.DAY_OF_MONTH, remindInDays);
        vehicle.setRemindDate(remind);
        return vehicle;
    }

    /** Starts MainActivity and answers its storage, then location prompts, then waits for the list. */
    public static MainActivity startMain(boolean grantStorage) throws Exception {
        device();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(main, 2, grantStorage, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (grantStorage) {
            answer(main, 1, true, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            waitFor(() -> main.findViewById(R.id.main_lv) != null);
        }
        return main;
    }

    private static void answer(Activity activity, int requestCode, boolean grant, String... permissions) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (!java.util.Arrays.asList(asked).containsAll(java.util.Arrays.asList(permissions))) {
            throw new AssertionError("not asked for " + String.join(",", permissions));
        }
        int[] results = new int[permissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        // Android clears the pending request before it hands the answer on; else the app's next
        // request would be answered at once with nothing (and MainActivity would start twice).
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(requestCode, permissions, results);
        idle();
    }

    /** Opens a drawer of MainActivity with its topbar toggle and taps the item at the position. */
    public static void menu(MainActivity main, int toggle, int list, int position) {
        main.findViewById(toggle).performClick();
        settle(main);
        ListView menu = main.findViewById(list);
        menu.performItemClick(null, position, 0);
        settle(main);
    }

    /** Lets drawer slides finish (1 s): the drag helper settles on computeScroll, which drawing calls. */
    public static void settle(MainActivity main) {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            main.getDrawerLayout().computeScroll();
        }
    }

    /** Lets the main looper's clock run on, as time passes on a device. */
    public static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next screen started, passing over the house full-screen ad the list shows after 5 s. */
    public static Intent started(Activity activity) {
        later(400);
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals("ads.lib.AdsActivity") ? started(activity) : next;
    }

    /** Holds a finger on the view for a second and lifts it, as a user long-presses. */
    public static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        later(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the row of a chooser dialog (vehicle, type). */
    public static void pick(FragmentActivity activity, String tag, int position) {
        idle();
        ListView rows = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(R.id.lv);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
        idle();
    }

    /** The map's marker with that title, or null. */
    public static ImageView marker(ViewGroup mapView, String title) {
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (title.contentEquals(String.valueOf(mapView.getChildAt(i).getContentDescription()))) {
                return (ImageView) mapView.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The location service, started as its 2-minute alarm starts it and bound by ActivityMap as
     * Android would, saves a fix at the lake.
     */
    public static void saveFix() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        if (locationService == null || locationService.getApplication() != app) {
            locationService = Robolectric.buildService(GetCurrentLocation.class).create().startCommand(0, 1).get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, GetCurrentLocation.class), locationService.onBind(null));
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> DriverUtils.getSavedLocation(app) != null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the background tasks run until the condition holds (at most 15 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The texts of the shown TextViews under a view, in screen order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
