/*
 * Builds one process-wide AnalyticsConnector around an AppMeasurement, created lazily on the first
 * getInstance call under double-checked locking on the class. For the default FirebaseApp it also
 * subscribes to DataCollectionDefaultChange events, so that later changes switch measurement on or
 * off for the instance. It also passes the app's current data-collection default in the bundle
 * that the measurement is built from. The event handler reaches the instance through the static
 * field, so it relies on that field being assigned in the same locked block that registered it.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.internal.zzan;
import com.google.android.gms.measurement.internal.zzbw;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    /**
     * volatile lets the unlocked null check in getInstance see an instance fully built by another
     * thread.
     */
    private static volatile AnalyticsConnector instance;
    @VisibleForTesting
    private final AppMeasurement appMeasurement;
    @VisibleForTesting
    final Map<String, Object> a;

    private AnalyticsConnectorImpl(AppMeasurement appMeasurement) {
        Preconditions.checkNotNull(appMeasurement);
        this.appMeasurement = appMeasurement;
        this.a = new ConcurrentHashMap<>();
    }

    @KeepForSdk
    public static AnalyticsConnector getInstance(FirebaseApp app, Context context, Subscriber subscriber) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        // The first check, without the lock, keeps later calls cheap. The second check, inside the
        // lock, stops two racing first callers from each building an instance.
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (app.isDefaultApp()) {
                        subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
                            boolean enabled = event.getPayload().enabled;
                            // Runnable::run runs the handler on the publisher's thread. Taking the
                            // class lock makes an event that races the first call wait until instance is
                            // assigned below.
                            synchronized (AnalyticsConnectorImpl.class) {
                                ((AnalyticsConnectorImpl) instance).appMeasurement.setMeasurementEnabled(enabled);
                            }
                        });
                        // The default is passed only when isDefaultApp() holds; otherwise the bundle stays
                        // empty.
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    // Construction happens only here, inside the class lock, from the bundle
                    // prepared above.
                    instance = new AnalyticsConnectorImpl(zzbw.a(context, zzan.a(bundle)).i());
                }
            }
        }
        return instance;
    }
}
