package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult. The stand-in GoogleApiClient always connects, so
 * none is ever made; it is only the type of OnConnectionFailedListener's argument.
 */
public final class ConnectionResult {
    private ConnectionResult() {
    }
}
