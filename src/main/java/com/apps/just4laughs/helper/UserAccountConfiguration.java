/*
 * Reads the stored configuration and the user state, picks the SIP identity and hands it, with the
 * server host and port, to MyLinphoneManager. A missing configuration, server address, port, known
 * state or identity makes registerUser return without registering.
 */
package com.apps.just4laughs.helper;

import android.content.Context;

import com.apps.just4laughs.linphone.MyLinphoneManager;
import com.apps.just4laughs.models.Appconfigurations;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.google.gson.Gson;

/**
 * Registers the stored identity (a registered user's number, or a guest's userId) at the calling
 * server named in the stored configuration.
 */
public class UserAccountConfiguration {

    /**
     * The context is neither kept nor used; registerUser reads everything from the stored
     * settings.
     */
    public UserAccountConfiguration(Context context) {
    }

    public void registerUser() {
        AppSharedPrefs prefs = AppSharedPrefs.getInstance();
        Appconfigurations config = new Gson().fromJson(prefs.getAppConfiguration(), Appconfigurations.class);
        if (config == null || config.getCalling_server_ip() == null || config.getCalling_server_port() == null) {
            return;
        }
        String identity;
        switch (AppHelper.getInstance().getUserState()) {
            case REGISTERED:
                // The normalized number wins; the number with country code is used only when the
                // normalized one is empty.
                identity = prefs.getNormalizedNum().isEmpty() ? prefs.getMsisdnwithcountrycode() : prefs.getNormalizedNum();
                break;
            case GUEST:
                identity = prefs.getUserId();
                break;
            default:
                return;
        }
        if (identity.isEmpty()) {
            return;
        }
        // The port is stored as text, so it is trimmed and parsed here; a value that is not a
        // number throws NumberFormatException.
        MyLinphoneManager.getInstance().register(identity, config.getCalling_server_ip(), Integer.parseInt(config.getCalling_server_port().trim()));
    }
}
