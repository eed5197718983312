package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.a.a;
import com.google.firebase.a_2;
import com.google.firebase.analytics.connector.b;
import com.google.firebase.b_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class FirebaseEventsTest {

    @Test
    public void queuedEventsAreDeliveredInOrderThenLaterOnesDirectlyOnTheHandlersExecutor() {
        List<String> log = new ArrayList<>();
        Executor tagged = command -> {
            log.add("executor");
            command.run();
        };
        o bus = new o(Runnable::run);
        bus.a(String.class, tagged, event -> log.add(event.b()));

        bus.a(new a<>(String.class, "first"));
        bus.a(new a<>(String.class, "second"));
        assertTrue(log.isEmpty());

        bus.a();
        bus.a(new a<>(String.class, "third"));
        assertEquals(List.of("executor", "first", "executor", "second", "executor", "third"), log);
    }

    @Test
    public void aHandlerOfAnotherTypeGetsNothing() {
        List<Object> got = new ArrayList<>();
        o bus = new o(Runnable::run);
        bus.a(Integer.class, event -> got.add(event.b()));
        bus.a();

        bus.a(new a<>(String.class, "text"));
        assertTrue(got.isEmpty());
    }

    @Test
    public void connectorIsBuiltOnceAndTheDataCollectionEventSwitchesMeasurement() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences(AppMeasurement.PREFS, Context.MODE_PRIVATE);
        o bus = new o(Runnable::run);
        bus.a();

        com.google.firebase.analytics.connector.a connector = b.a(new b_2(true, true), context, bus);
        assertSame(connector, b.a(new b_2(true, false), context, new o(Runnable::run)));
        assertTrue(prefs.getBoolean("measurement_enabled", false));

        bus.a(new a<>(a_2.class, new a_2(false)));
        assertFalse(prefs.getBoolean("measurement_enabled", true));
        bus.a(new a<>(a_2.class, new a_2(true)));
        assertTrue(prefs.getBoolean("measurement_enabled", false));
    }
}
