package com.google.firebase.a;

import java.util.concurrent.Executor;

/** Stand-in for Firebase's event subscriber. */
public interface d {
    <T> void a(Class<T> type, b<? super T> handler);

    <T> void a(Class<T> type, Executor executor, b<? super T> handler);
}
