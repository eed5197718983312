/*
 * Checks the event bus: events published before enablePublishingAndFlushPending are held and then
 * delivered in order, and each delivery runs on the subscriber's executor. Handlers get only
 * events of their subscribed type. AnalyticsConnectorImpl.getInstance returns one shared
 * connector, and a DataCollectionDefaultChange event published on the bus switches the
 * "measurement_enabled" preference off and on.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.analytics.connector.AnalyticsConnectorImpl;
import com.google.firebase.events.Event;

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
        // Logs "executor" before running each delivery, so the log shows whether every event,
        // queued or not, went through this executor.
        Executor tagged = command -> {
            log.add("executor");
            command.run();
        };
        // The bus's own executor runs tasks inline, so delivery happens within publish or the
        // flush and the asserts need no waiting.
        EventBus bus = new EventBus(Runnable::run);
        bus.subscribe(String.class, tagged, event -> log.add(event.getPayload()));

        bus.publish(new Event<>(String.class, "first"));
        bus.publish(new Event<>(String.class, "second"));
        // Before publishing is enabled, both events are only held.
        assertTrue(log.isEmpty());

        bus.enablePublishingAndFlushPending();
        bus.publish(new Event<>(String.class, "third"));
        // Each payload follows its own "executor" entry: "first" and "second" come from the flush,
        // and "third" is delivered at once.
        assertEquals(List.of("executor", "first", "executor", "second", "executor", "third"), log);
    }

    @Test
    public void aHandlerOfAnotherTypeGetsNothing() {
        List<Object> got = new ArrayList<>();
        EventBus bus = new EventBus(Runnable::run);
        bus.subscribe(Integer.class, event -> got.add(event.getPayload()));
        bus.enablePublishingAndFlushPending();

        // A String event does not reach the Integer subscriber.
        bus.publish(new Event<>(String.class, "text"));
        assertTrue(got.isEmpty());
    }

    @Test
    public void connectorIsBuiltOnceAndTheDataCollectionEventSwitchesMeasurement() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences(AppMeasurement.PREFS, Context.MODE_PRIVATE);
        EventBus bus = new EventBus(Runnable::run);
        // Enabled before the connector subscribes, so the later publishes reach it directly rather
        // than being queued.
        bus.enablePublishingAndFlushPending();

        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(new FirebaseApp(true, true), context, bus);
        // The second call has other app flags and another bus, yet it returns the same connector
        // object.
        assertSame(connector, AnalyticsConnectorImpl.getInstance(new FirebaseApp(true, false), context, new EventBus(Runnable::run)));
        assertTrue(prefs.getBoolean("measurement_enabled", false));

        bus.publish(new Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(false)));
        // Each read defaults to the opposite of the expected value, so a missing key also fails
        // the assert.
        assertFalse(prefs.getBoolean("measurement_enabled", true));
        bus.publish(new Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(true)));
        assertTrue(prefs.getBoolean("measurement_enabled", false));
    }
}
