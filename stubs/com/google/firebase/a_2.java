package com.google.firebase;

/** Stand-in for Firebase's event that the app's data-collection default has changed. */
public class a_2 {
    public final boolean a;

    public a_2(boolean enabled) {
        this.a = enabled;
    }
}
