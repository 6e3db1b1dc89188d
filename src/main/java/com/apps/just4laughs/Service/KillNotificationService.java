/*
 * A service that does nothing when started and hands its own instance to bound clients through
 * KillBinder. Its only behaviour is in onTaskRemoved, which cancels the notification by the id
 * defined in ForgroundNotificationService and then stops itself.
 */
package com.apps.just4laughs.Service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.apps.just4laughs.utils.DebugLogManager;

/**
 * Outlives the calling screen so that, when the app's task is removed, the in-call notification
 * goes with it.
 */
public class KillNotificationService extends Service {

    private final String TAG = "KillNotificationService::";
    private final IBinder mBinder = new KillBinder(this);

    /**
     * Gives a bound client a direct reference to the service object; the service field is set once
     * and is final.
     */
    public static class KillBinder extends Binder {
        public final Service service;

        public KillBinder(Service service) {
            this.service = service;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        DebugLogManager.getInstance().logsForDebugging(TAG, "onTaskRemoved()");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ForgroundNotificationService.INCALL_NOTIF_ID);
        stopSelf();
    }
}
