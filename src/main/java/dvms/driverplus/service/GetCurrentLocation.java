/*
 * Runs as a started and bound service that connects a Google Play services client and receives
 * fused, high-accuracy location updates, requested every minute and accepted as often as every 15
 * seconds. onStartCommand connects the client, and onConnected then subscribes. Each fix is saved
 * to settings as currlat and currlng and passed to the callback that a bound component registered
 * through LocalBinder. When the static isReporting flag is false, fixes are neither stored nor
 * forwarded; the service only logs a counter and the time since the previous skipped fix.
 * onDestroy unsubscribes and disconnects.
 */
package dvms.driverplus.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import dvms.driverplus.util.DriverUtils;

public class GetCurrentLocation extends Service implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	private GoogleApiClient apiClient;
	private long lastUpdateTime;
	/**
	 * The counter is incremented before it is printed, so the first skipped fix logs 2.
	 */
	private int updateCount = 1;
	public static boolean isReporting = true;
	public static boolean isEnabled = true;

	/**
	 * The interval is 60000 ms and the fastest interval is 15000 ms.
	 */
	private static final LocationRequest locationRequest = LocationRequest.create().setInterval(1000L * 60).setFastestInterval(1000L * 15).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public GetCurrentLocation getService() {
			return GetCurrentLocation.this;
		}
	}

	public interface LocationCallback {
		void onLocation(Location location);
	}

	private LocationCallback listener;

	private void connectClient() {
		// The client is built once and reused. A call while it is already connected returns early,
		// so repeated start commands do not reconnect.
		if (apiClient == null) {
			DriverUtils.logInfo("mLocation het null");
			apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(
							this)
					.build();
		} else if (apiClient.isConnected()) {
			return;
		}
		apiClient.connect();
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		DriverUtils.logError("connect be suspended arg0=" + arg0);
		// After a suspension the client is disconnected, and nothing here reconnects until the
		// next onStartCommand calls connectClient.
		try {
			if (apiClient != null)
				apiClient.disconnect();
		} catch (Exception ex) {
			DriverUtils.logError("**** loi googleApiClient connect");
			ex.printStackTrace();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (isReporting == false) {
			DriverUtils.logError("-=-=-=-=-= Ket thuc service, that ra la ko gui toa do nua");
			DriverUtils.logError("=============/"
					+ (++updateCount)
					+ " -- "
					+ DriverUtils.millisToSeconds(System.currentTimeMillis() - lastUpdateTime)
					+ "s /==========================");
			lastUpdateTime = System.currentTimeMillis();
		} else {
			DriverUtils.saveSetting(this, "currlat", "" + location.getLatitude());
			DriverUtils.saveSetting(this, "currlng", "" + location.getLongitude());
			if (listener != null) {
				listener.onLocation(location);
			}
		}
	}

	@Override
	public void onConnected(Bundle arg0) {
		// The subscription is made only here, because requestLocationUpdates needs a connected
		// client.
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		DriverUtils.logError("Connect to google api client faile");
		if (apiClient != null) {
			if (apiClient.isConnecting())
				apiClient.disconnect();
		}
	}

	public void setLocationCallback(LocationCallback callback) {
		listener = callback;
	}

	@Override
	public IBinder onBind(Intent intent) {
		DriverUtils.logError("onBind service");
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// apiClient is still null if the service is destroyed before any start command, and
			// the exception that follows is swallowed by the empty catch.
			if (apiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			}
			apiClient.disconnect();
		} catch (Exception ex) {
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		DriverUtils.logError("Service get current location");
		try {
			connectClient();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// START_STICKY asks the system to recreate the service after it is killed and call
		// onStartCommand again, which reconnects the client.
		return START_STICKY;
	}
}
