package com.google.android.gms.maps;

/** Stand-in for the Maps SDK's UiSettings (zoom controls are not drawn; the my-location button is). */
public final class UiSettings {
    private final GoogleMap map;
    boolean zoomControlsEnabled;
    boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.updateMyLocationButton();
    }
}
