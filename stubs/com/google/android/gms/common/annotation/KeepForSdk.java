package com.google.android.gms.common.annotation;

/** Stand-in for Play services' marker of members kept for the SDK. */
public @interface KeepForSdk {
}
