/*
 * Application subclass that sets up the Facebook and Branch SDKs at start and keeps the static
 * Context other classes read, such as AppSharedPrefs when it opens its file. onCreate sets it to
 * the application before any activity runs; setInstance replaces it with an activity and logs the
 * screen name given.
 */
package com.apps.just4laughs.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;

import io.branch.referral.Branch;

/**
 * The application. It holds the current Context: the application itself until an activity
 * registers through setInstance, then the activity registered last.
 */
public class MyAppContext extends Application {

    private static Context currentContext;

    @Override
    public void onCreate() {
        super.onCreate();
        currentContext = this;
        FacebookSdk.sdkInitialize(this);
        Branch.getAutoInstance(this);
    }

    public static Context getInstance() {
        return currentContext;
    }

    public static void setInstance(String name, Activity activity) {
        DebugLogManager.getInstance().logsForDebugging("MyAppContext::", "current screen: " + name);
        currentContext = activity;
    }
}
