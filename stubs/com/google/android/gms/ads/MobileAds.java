package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the Mobile Ads SDK's MobileAds: there is no ad service to start. */
public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
