/*
 * Sends debug and error messages to logcat through one lazily created shared instance.
 */
package com.apps.just4laughs.utils;

import android.util.Log;

public class DebugLogManager {

    private static DebugLogManager instance;

    public static DebugLogManager getInstance() {
        if (instance == null) {
            instance = new DebugLogManager();
        }
        return instance;
    }

    public void logsForDebugging(String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it is logged.
        Log.d(tag, String.valueOf(message));
    }

    public void logsForError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
