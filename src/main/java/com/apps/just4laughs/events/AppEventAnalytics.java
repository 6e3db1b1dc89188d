/*
 * Routes every AnalyticsEvents call to Firebase Analytics through one lazily created instance.
 */
package com.apps.just4laughs.events;

import android.os.Bundle;

import com.apps.just4laughs.utils.MyAppContext;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app's events to Firebase Analytics.
 */
public class AppEventAnalytics extends AnalyticsEvents {

    private static AppEventAnalytics instance;

    public static AppEventAnalytics getInstance() {
        if (instance == null) {
            instance = new AppEventAnalytics();
        }
        return instance;
    }

    @Override
    protected void send(String event, Bundle values) {
        // Fetches the FirebaseAnalytics object for the app context on each send instead of keeping
        // one.
        FirebaseAnalytics.getInstance(MyAppContext.getInstance()).logEvent(event, values);
    }
}
