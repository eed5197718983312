package com.google.firebase.a;

/** Stand-in for Firebase's event: a payload of a given type, as published through {@link c}. */
public class a<T> {
    private final Class<T> type;
    private final T payload;

    public a(Class<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    /** The event's type, which selects its handlers. */
    public Class<T> a() {
        return type;
    }

    /** The event's payload. */
    public T b() {
        return payload;
    }
}
