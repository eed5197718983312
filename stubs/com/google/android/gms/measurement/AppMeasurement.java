package com.google.android.gms.measurement;

import android.content.Context;

/** Stand-in for Play services' AppMeasurement: keeps whether measurement is on in its preferences. */
public class AppMeasurement {
    public static final String PREFS = "com.google.android.gms.measurement.prefs";
    private final Context context;

    public AppMeasurement(Context context) {
        this.context = context;
    }

    /** Switches measurement on or off. */
    public void setMeasurementEnabled(boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("measurement_enabled", enabled).apply();
    }
}
