/*
 * Wraps a MeasurementService that is rejected if null when the client is built, and offers a
 * static lookup that gets the analytics client from the context's MeasurementService.
 */
package com.google.firebase.analytics;

import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.MeasurementService;

public final class AnalyticsClient {
    private final MeasurementService service;

    public static class Builder {
    }

    public static class Options {
    }

    public static class Settings {
    }

    public AnalyticsClient(MeasurementService service) {
        // Failing fast on null means the service field is never null for any later member.
        Preconditions.checkNotNull(service);
        this.service = service;
    }

    public static AnalyticsClient getInstance(Context context) {
        return MeasurementService.getInstance(context).getAnalytics();
    }
}
