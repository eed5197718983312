package com.google.android.gms.measurement.internal;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;

/** Stand-in for the measurement service: one per process, started with the first parameters. */
public class zzbw {
    private static zzbw instance;
    private final AppMeasurement measurement;

    private zzbw(Context context, zzan params) {
        measurement = new AppMeasurement(context);
        if (params.flags.containsKey("dataCollectionDefaultEnabled")) {
            measurement.setMeasurementEnabled(params.flags.getBoolean("dataCollectionDefaultEnabled"));
        }
    }

    public static synchronized zzbw a(Context context, zzan params) {
        if (instance == null) {
            instance = new zzbw(context.getApplicationContext(), params);
        }
        return instance;
    }

    public AppMeasurement i() {
        return measurement;
    }
}
