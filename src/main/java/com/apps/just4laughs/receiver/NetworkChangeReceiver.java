/*
 * On each broadcast it logs whether AppHelper sees a connected network. It changes no state and
 * ignores the intent.
 */
package com.apps.just4laughs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.DebugLogManager;

/**
 * Logs connectivity changes while the screen that registers it is open.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The current connectivity is asked for at delivery time, rather than read from the
        // broadcast.
        DebugLogManager.getInstance().logsForDebugging("NetworkChangeReceiver::", "internet on: " + AppHelper.getInstance().isInternetOn());
    }
}
