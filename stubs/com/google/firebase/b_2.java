package com.google.firebase;

/** Stand-in for the Firebase app: whether it is the default app, and its data-collection default. */
public class b_2 {
    private final boolean defaultApp;
    private final boolean dataCollectionDefaultEnabled;

    public b_2(boolean defaultApp, boolean dataCollectionDefaultEnabled) {
        this.defaultApp = defaultApp;
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    /** Whether data collection is on by default. */
    public boolean e() {
        return dataCollectionDefaultEnabled;
    }

    /** Whether this is the default app. */
    public boolean f() {
        return defaultApp;
    }
}
