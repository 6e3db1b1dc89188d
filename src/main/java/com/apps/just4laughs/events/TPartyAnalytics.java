/*
 * Routes every AnalyticsEvents call to Facebook app events through one lazily created instance.
 */
package com.apps.just4laughs.events;

import android.os.Bundle;

import com.apps.just4laughs.utils.MyAppContext;
import com.facebook.appevents.AppEventsLogger;

/**
 * Sends the app's events to Facebook's app events.
 */
public class TPartyAnalytics extends AnalyticsEvents {

    private static TPartyAnalytics instance;

    public static TPartyAnalytics getInstance() {
        if (instance == null) {
            instance = new TPartyAnalytics();
        }
        return instance;
    }

    @Override
    protected void send(String event, Bundle values) {
        // A new AppEventsLogger is made for the app context on each send, so no logger is kept
        // between events.
        AppEventsLogger.newLogger(MyAppContext.getInstance()).logEvent(event, values);
    }
}
