package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' fused location provider: hands each request on to Android's
 * LocationManager (every provider but the passive one at high accuracy, else the network one),
 * asking for fixes no closer together than the fastest interval, and passes its fixes to the
 * listener on the calling thread.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager manager = manager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        requests.put(listener, forward);
        for (String provider : manager.getAllProviders()) {
            if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? !LocationManager.PASSIVE_PROVIDER.equals(provider) : LocationManager.NETWORK_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, forward);
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = requests.remove(listener);
        if (forward != null) {
            manager(client).removeUpdates(forward);
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
