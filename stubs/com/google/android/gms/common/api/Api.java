package com.google.android.gms.common.api;

/** Stand-in for Play services' Api: the token of an API a GoogleApiClient is built with. */
public final class Api {
    public Api() {
    }
}
