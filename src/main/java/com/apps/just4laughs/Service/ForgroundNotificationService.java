/*
 * Runs as a started service that promotes itself to the foreground with an ongoing, low-importance
 * notification whose text comes from the start intent. Each onStartCommand posts under the same
 * id, so a repeated start replaces the text rather than adding a second notification. onDestroy
 * removes it again, and KillNotificationService cancels the same id when the task is removed.
 */
package com.apps.just4laughs.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.apps.just4laughs.R;
import com.apps.just4laughs.utils.DebugLogManager;

/**
 * Keeps the app in the foreground during a call, with the in-call notification built from the
 * "inputExtra" of the start intent.
 */
public class ForgroundNotificationService extends Service {

    /**
     * Shared with KillNotificationService, which cancels the notification by this id, so both
     * sides always refer to the same notification.
     */
    public static final int INCALL_NOTIF_ID = 2;
    private static final String CHANNEL_ID = "incall_channel";
    private final String TAG = "ForgroundNotificationService::";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the extra, leaves the text null, and the notification is
        // still posted with only its title.
        String input = intent != null ? intent.getStringExtra("inputExtra") : null;
        DebugLogManager.getInstance().logsForDebugging(TAG, "onStartCommand::" + input);
        // Channels exist only from API 26 on. Creating one whose id already exists just updates
        // it, so doing this on every start does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.incall_notif_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.incall_notif_title))
                .setContentText(input)
                .setSmallIcon(R.drawable.ic_call)
                .setOngoing(true)
                .build();
        startForeground(INCALL_NOTIF_ID, notification);
        // Not sticky: if the process is killed, the system does not recreate the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        DebugLogManager.getInstance().logsForDebugging(TAG, "onDestroy()");
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
