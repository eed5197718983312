package com.google.firebase.events;

/** Stand-in for Firebase's event: a payload of a given type, as published through {@link Publisher}. */
public class Event<T> {
    private final Class<T> type;
    private final T payload;

    public Event(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    /** The event's type, which selects its handlers. */
    public Class<T> getType() {
        return type;
    }

    /** The event's payload. */
    public T getPayload() {
        return payload;
    }
}
