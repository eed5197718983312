package com.google.firebase.events;

/** Stand-in for Firebase's event handler. */
public interface EventHandler<T> {
    void handle(Event<T> event);
}
