package com.google.firebase;

/** Stand-in for Firebase's event that the app's data-collection default has changed. */
public class DataCollectionDefaultChange {
    public final boolean enabled;

    public DataCollectionDefaultChange(boolean enabled) {
        this.enabled = enabled;
    }
}
