/*
 * Holds the runtime permissions the app asks for together; AppTestBase grants exactly this list
 * before each test.
 */
package com.apps.just4laughs.utils;

import android.Manifest;

public class RuntimePermissionsHelper {

    /**
     * Contacts for the contact list, the microphone for calls and the echo test, and the phone
     * state for holding a call while the phone rings.
     */
    public static final String[] STR_ARRAY_ALL_NEEDED_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE
    };
}
