/*
 * Gets a device location for a caller-supplied callback. The constructor looks up the
 * LocationManager and records once whether the GPS and network providers are enabled. startUpdates
 * then registers a listener on each enabled provider and at once hands the newest cached fix to
 * the callback through LastLocationTask. Each listener forwards the first live fix it receives and
 * then unregisters both listeners, so one provider's fix also ends the other provider's updates.
 * The constructor must run before startUpdates, since the manager and both flags come from it.
 */
package dvms.driverplus.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import dvms.driverplus.util.DriverUtils;

public class LocationFinder {
    Context context;
    LocationManager locationManager;
    /**
     * Receives every fix, including the null that deliverLastKnown sends when no cached fix
     * exists, so implementations must accept null.
     */
    LocationCallback callback;

    /**
     * Both flags are set only in the constructor and stay false if the query throws. A provider
     * that is switched on later is neither registered nor asked for a cached fix.
     */
    boolean gpsEnabled = false;
    boolean networkEnabled = false;

    public LocationFinder(Context c, LocationCallback cb) {
        context = c;
        callback = cb;

        // The field has no initializer, so this branch runs on every construction and each
        // instance gets its own manager reference.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        // Any exception from the provider query is swallowed and leaves the flag at false.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }
    }

    /**
     * Returns false only on API 23 and above when neither checkSelfPermission result is 0. In that case nothing is
     * registered and the callback is not called. On every other path, deliverLastKnown runs right
     * after registration and leaves both listeners registered. So the callback gets the last-known
     * fix, or null, and then the first live fix.
     */
    public boolean startUpdates() {
        LastLocationTask task;
        // Below API 23, requests are made without the checkSelfPermission checks.
        if (Build.VERSION.SDK_INT < 23) {
            // A minimum time of 0 and a minimum distance of 0 ask for fixes as often as the
            // provider produces them. Both listeners can be active together, and whichever reports
            // first wins.
            if (gpsEnabled)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
            if (networkEnabled)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
            task = new LastLocationTask();
        }
        else {
            int coarsePermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION); // add more permission if you need
            int finePermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

            // Either permission is enough. For example, if coarse is 0 (PERMISSION_GRANTED) and
            // fine is -1 (PERMISSION_DENIED), registration still proceeds.
            if (coarsePermissionCheck == PackageManager.PERMISSION_GRANTED || finePermissionCheck == PackageManager.PERMISSION_GRANTED) {
                if (gpsEnabled)
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
                if (networkEnabled)
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
            } else
                return false;
            task = new LastLocationTask();
        }
        // This is a plain synchronous call, so the cached fix reaches the callback on the calling
        // thread before startUpdates returns.
        task.deliverLastKnown();
        return true;
    }

    /**
     * Forwards the fix first and only then tries to stop updates. On API 23 and above, if both
     * permissions were revoked after registration, it returns before unregistering, so both
     * listeners stay active and later fixes keep reaching the callback.
     */
    LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            callback.onLocation(location);
            if (Build.VERSION.SDK_INT >= 23) {
                int coarsePermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                int finePermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                if (coarsePermissionCheck != PackageManager.PERMISSION_GRANTED && finePermissionCheck != PackageManager.PERMISSION_GRANTED) return;
            }
            // The network listener is removed here as well, so a GPS fix ends network updates too.
            locationManager.removeUpdates(this);
           locationManager.removeUpdates(networkListener);
        }

        // The status and provider callbacks do nothing, so the enabled flags are not updated when
        // a provider is switched on or off.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Mirrors gpsListener with the roles swapped: a network fix unregisters both listeners.
     */
    LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            callback.onLocation(location);
            if (Build.VERSION.SDK_INT >= 23) {
                int coarsePermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                int finePermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                if (coarsePermissionCheck != PackageManager.PERMISSION_GRANTED && finePermissionCheck != PackageManager.PERMISSION_GRANTED) return;
            }
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(gpsListener);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Callers subclass this to receive fixes. The Location may be null when no cached fix was
     * found.
     */
    public static abstract class LocationCallback {
        public abstract void onLocation(Location location);
    }

    /**
     * This is a non-static inner class, so it reads the outer instance's flags, manager and
     * callback directly.
     */
    class LastLocationTask {

        // Hands the newest last-known fix of the enabled providers to the callback, or null if there is none.
        public void deliverLastKnown() {
            Location locationGPS = null;
            Location locationNet = null;
            DriverUtils.logError("Run GetLastLocation");
            if (Build.VERSION.SDK_INT < 23) {
                if(gpsEnabled) locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if(networkEnabled) locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            }else {
                int coarsePermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION); // add more permission if you need
                int finePermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

                if (coarsePermissionCheck == PackageManager.PERMISSION_GRANTED || finePermissionCheck == PackageManager.PERMISSION_GRANTED) {
                    if(gpsEnabled) locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if(networkEnabled) locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
            if(locationGPS != null && locationNet != null) {
                // getTime is the fix time in UTC milliseconds, and the newer fix wins. If GPS is
                // 1500 and network is 1200, the GPS fix is sent. On a tie, such as 1000 and 1000,
                // the network fix is sent.
                if(locationGPS.getTime() > locationNet.getTime())
                    callback.onLocation(locationGPS);
                else
                    callback.onLocation(locationNet);
            }
            else if(locationGPS != null)
                callback.onLocation(locationGPS);
            else if(locationNet != null)
                callback.onLocation(locationNet);
            else{
                DriverUtils.logError("location return ");
                // Reached when both providers are disabled, when neither has a cached fix, or on
                // API 23 and above without either permission.
                callback.onLocation(null);
                DriverUtils.logError("Run GetLastLocation");
            }
        }
    }
}
