package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.internal.zzan;
import com.google.android.gms.measurement.internal.zzbw;
import com.google.firebase.a.d;
import com.google.firebase.a_2;
import com.google.firebase.b_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b implements a {
    private static volatile a b;
    @VisibleForTesting
    private final AppMeasurement c;
    @VisibleForTesting
    final Map<String, Object> a;

    private b(AppMeasurement appMeasurement) {
        Preconditions.a(appMeasurement);
        this.c = appMeasurement;
        this.a = new ConcurrentHashMap<>();
    }

    @KeepForSdk
    public static a a(b_2 app, Context context, d subscriber) {
        Preconditions.a(app);
        Preconditions.a(context);
        Preconditions.a(subscriber);
        Preconditions.a(context.getApplicationContext());
        // Double-checked locking on the volatile field. Only the first call builds the instance,
        // and later calls return it without using their arguments.
        if (b == null) {
            synchronized (b.class) {
                if (b == null) {
                    Bundle bundle = new Bundle(1);
                    if (app.f()) {
                        subscriber.a(a_2.class, Runnable::run, event -> {
                            boolean enabled = ((a_2) event.b()).a;
                            // Runnable::run runs the handler on the publisher's thread. Taking the
                            // class lock makes an event that races the first call wait until b is
                            // assigned below.
                            synchronized (b.class) {
                                ((b) b).c.a(enabled);
                            }
                        });
                        // The default is passed only when f() holds; otherwise the bundle stays
                        // empty.
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.e());
                    }
                    b = new b(zzbw.a(context, zzan.a(bundle)).i());
                }
            }
        }
        return b;
    }
}
