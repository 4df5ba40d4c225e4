/*
 * Stand-in for Google's measurement (analytics) service, which is not rebuilt here: it holds one
 * service for the process and the AnalyticsClient built on it, and sends nothing anywhere.
 */
package com.google.android.gms.internal;

import android.content.Context;

import com.google.firebase.analytics.AnalyticsClient;

public final class MeasurementService {
    private static MeasurementService instance;
    private final AnalyticsClient analytics = new AnalyticsClient(this);

    public static synchronized MeasurementService getInstance(Context context) {
        if (instance == null) {
            instance = new MeasurementService();
        }
        return instance;
    }

    public AnalyticsClient getAnalytics() {
        return analytics;
    }
}
