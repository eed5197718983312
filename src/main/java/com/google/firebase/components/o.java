package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Events published before a() runs are queued in b. a() drains them once and sets b to null, and
 * after that events go straight to subscribers.
 */
class o implements com.google.firebase.a.c, com.google.firebase.a.d {
    private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor>> a = new HashMap<>();
    private Queue<com.google.firebase.a.a<?>> b = new ArrayDeque<>();
    private final Executor c;

    o(Executor executor) {
        this.c = executor;
    }

    private synchronized Set<Map.Entry<com.google.firebase.a.b<Object>, Executor>> b(com.google.firebase.a.a<?> event) {
        Map<com.google.firebase.a.b<Object>, Executor> executors = this.a.get(event.a());
        if (executors == null) {
            return Collections.emptySet();
        }
        return executors.entrySet();
    }

    final void a() {
        Queue<com.google.firebase.a.a<?>> currentlyQueuedEvents = null;
        synchronized (this) {
            if (this.b != null) {
                Queue<com.google.firebase.a.a<?>> oldEvents = this.b;
                this.b = null;
                currentlyQueuedEvents = oldEvents;
            }
        }

        // Delivery happens outside the lock and in queue order, so no handler or executor runs
        // while this monitor is held.
        if (currentlyQueuedEvents != null) {
            for (com.google.firebase.a.a<?> event : currentlyQueuedEvents) {
                a(event);
            }
        }

    }

    public void a(com.google.firebase.a.a<?> event) {
        Preconditions.a(event);
        synchronized (this) {
            if (this.b != null) {
                this.b.add(event);
                return;
            }
        }

        // Events whose type has no subscribers are dropped. The entry set is the live concurrent
        // map view, so a subscription added meanwhile may or may not be seen.
        for (Map.Entry<com.google.firebase.a.b<Object>, Executor> subscriber : b(event)) {
            subscriber.getValue().execute(() -> ((com.google.firebase.a.b) subscriber.getKey()).a(event));
        }

    }

    @Override
    public <T> void a(Class<T> type, com.google.firebase.a.b<? super T> handler) {
        // Uses the executor given to the constructor.
        this.a(type, this.c, handler);
    }

    @Override
    public synchronized <T> void a(Class<T> type, Executor executor, com.google.firebase.a.b<? super T> handler) {
        Preconditions.a(type);
        Preconditions.a(handler);
        Preconditions.a(executor);
        if (!this.a.containsKey(type)) {
            this.a.put(type, new ConcurrentHashMap<>());
        }

        ((ConcurrentHashMap) this.a.get(type)).put(handler, executor);
    }
}
