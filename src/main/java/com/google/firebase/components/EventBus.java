/*
 * Routes events to handlers registered per event class, running each handler through its own
 * Executor. Until enablePublishingAndFlushPending runs, publish only queues events. That call
 * takes the queue under the lock and replays it through publish, which then dispatches.
 * Registration and lookup synchronize on the bus, while the per-type maps are ConcurrentHashMaps,
 * so dispatch can iterate them outside the lock as subscribe adds entries.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Events published before enablePublishingAndFlushPending() runs are queued in pendingEvents. It
 * drains them once and sets pendingEvents to null, and after that events go straight to
 * subscribers.
 */
class EventBus implements Publisher, Subscriber {
    /**
     * Keyed by the exact class from getType, so a handler for a supertype gets no subclass events.
     * A handler subscribed twice for one type keeps only its latest executor.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap<>();
    /**
     * Non-null means publishing is not yet enabled.
     */
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
    private final Executor defaultExecutor;

    EventBus(Executor executor) {
        this.defaultExecutor = executor;
    }

    /**
     * Returns the live entry set rather than a copy, so a handler added during a dispatch may or
     * may not be reached by it.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        Map<EventHandler<Object>, Executor> executors = this.handlerMap.get(event.getType());
        if (executors == null) {
            return Collections.emptySet();
        }
        return executors.entrySet();
    }

    final void enablePublishingAndFlushPending() {
        Queue<Event<?>> currentlyQueuedEvents = null;
        synchronized (this) {
            // Only the first call finds a queue; later calls have nothing to flush.
            if (this.pendingEvents != null) {
                Queue<Event<?>> oldEvents = this.pendingEvents;
                this.pendingEvents = null;
                currentlyQueuedEvents = oldEvents;
            }
        }

        // The replay runs outside the lock. Since pendingEvents is now null, publish dispatches
        // directly, and an event published concurrently can reach subscribers before older queued
        // ones.
        if (currentlyQueuedEvents != null) {
            for (Event<?> event : currentlyQueuedEvents) {
                publish(event);
            }
        }

    }

    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // Checking under the lock stops an event from being queued after the flush has taken
            // the queue.
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }

        for (Map.Entry<EventHandler<Object>, Executor> subscriber : getHandlers(event)) {
            // With a direct executor such as Runnable::run, the handler finishes on the publishing
            // thread before publish returns.
            subscriber.getValue().execute(() -> ((EventHandler) subscriber.getKey()).handle(event));
        }

    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        // Uses the executor given to the constructor.
        this.subscribe(type, this.defaultExecutor, handler);
    }

    @Override
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        // The map for a type is created on its first subscription.
        if (!this.handlerMap.containsKey(type)) {
            this.handlerMap.put(type, new ConcurrentHashMap<>());
        }

        ((ConcurrentHashMap) this.handlerMap.get(type)).put(handler, executor);
    }
}
