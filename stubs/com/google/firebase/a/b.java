package com.google.firebase.a;

/** Stand-in for Firebase's event handler. */
public interface b<T> {
    void a(a<T> event);
}
