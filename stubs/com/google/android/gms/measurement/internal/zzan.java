package com.google.android.gms.measurement.internal;

import android.os.Bundle;

/** Stand-in for the measurement service's start parameters. */
public class zzan {
    final Bundle flags;

    private zzan(Bundle flags) {
        this.flags = flags;
    }

    public static zzan a(Bundle flags) {
        return new zzan(flags);
    }
}
