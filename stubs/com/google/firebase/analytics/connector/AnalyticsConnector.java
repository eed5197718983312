package com.google.firebase.analytics.connector;

/** Stand-in for the analytics connector type. */
public interface AnalyticsConnector {
}
