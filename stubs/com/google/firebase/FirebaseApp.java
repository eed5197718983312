package com.google.firebase;

/** Stand-in for the Firebase app: whether it is the default app, and its data-collection default. */
public class FirebaseApp {
    private final boolean defaultApp;
    private final boolean dataCollectionDefaultEnabled;

    public FirebaseApp(boolean defaultApp, boolean dataCollectionDefaultEnabled) {
        this.defaultApp = defaultApp;
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    /** Whether data collection is on by default. */
    public boolean isDataCollectionDefaultEnabled() {
        return dataCollectionDefaultEnabled;
    }

    /** Whether this is the default app. */
    public boolean isDefaultApp() {
        return defaultApp;
    }
}
