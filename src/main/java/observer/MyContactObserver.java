/*
 * Turns any contacts change notification into the contact_refresh_required flag in AppSharedPrefs,
 * leaving the reload to whatever reads that flag next.
 */
package observer;

import android.database.ContentObserver;

import com.apps.just4laughs.utils.AppSharedPrefs;

/**
 * Marks the contact list for a refresh when the device's contacts change.
 */
public class MyContactObserver extends ContentObserver {

    public MyContactObserver() {
        // With a null Handler, onChange runs on the thread that delivers the notification instead
        // of a chosen looper.
        super(null);
    }

    @Override
    public void onChange(boolean selfChange) {
        AppSharedPrefs.getInstance().setIsContactRefreshRequired(true);
    }
}
