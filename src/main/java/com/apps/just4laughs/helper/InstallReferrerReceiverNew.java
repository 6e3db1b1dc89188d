/*
 * Starts a connection to the Play install referrer service and handles its one setup callback.
 * That callback turns the response code into an analytics event name, logs the referrer string
 * when the code is OK, sends the event to Firebase Analytics without parameters and ends the
 * connection. Each call to initReferrerClient builds its own client, so each call reports its own
 * event.
 */
package com.apps.just4laughs.helper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.apps.just4laughs.utils.AnalyticsConstant;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Reads the Play install referrer once per call, logs it with the Branch link that opened the
 * app, reports the result code as an event and ends the connection.
 */
public class InstallReferrerReceiverNew {

    private static final String TAG = "InstallReferrer::";
    private static InstallReferrerReceiverNew instance;

    public static InstallReferrerReceiverNew getInstance() {
        if (instance == null) {
            instance = new InstallReferrerReceiverNew();
        }
        return instance;
    }

    public void initReferrerClient(String branchAndroidUrl) {
        InstallReferrerClient client = InstallReferrerClient.newBuilder(MyAppContext.getInstance()).build();
        // startConnection returns at once; the listener methods run later, after
        // initReferrerClient has already returned.
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                String event;
                // Every response code gives exactly one event. OK and three named failures have
                // their own event, and any other code falls to the default.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        event = AnalyticsConstant.LOG_INSTALL_REFERRER_OK;
                        // getInstallReferrer may throw. The catch only logs the message, so the OK
                        // event is still logged and sent below.
                        try {
                            DebugLogManager.getInstance().logsForDebugging(TAG, "referrer: "
                                    + client.getInstallReferrer().getInstallReferrer() + " link: " + branchAndroidUrl);
                        } catch (Exception e) {
                            DebugLogManager.getInstance().logsForError(TAG, "referrer: " + e.getMessage());
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        event = AnalyticsConstant.LOG_INSTALL_REFERRER_FEATURE_NOT_SUPPORTED;
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                        event = AnalyticsConstant.LOG_INSTALL_REFERRER_DEVELOPER_ERROR;
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                        event = AnalyticsConstant.LOG_INSTALL_REFERRER_SERVICE_DISCONNECTED;
                        break;
                    default:
                        event = AnalyticsConstant.LOG_INSTALL_REFERRER_SERVICE_UNAVAILABLE;
                        break;
                }
                DebugLogManager.getInstance().logsForDebugging(TAG, event + " link: " + branchAndroidUrl);
                FirebaseAnalytics.getInstance(MyAppContext.getInstance()).logEvent(event, null);
                // The connection is ended in every branch after the event is sent, so the referrer
                // can be read only inside the OK case above.
                client.endConnection();
            }

            // A dropped connection reports the same event as the SERVICE_DISCONNECTED code, but
            // nothing is logged here and endConnection is not called.
            @Override
            public void onInstallReferrerServiceDisconnected() {
                FirebaseAnalytics.getInstance(MyAppContext.getInstance()).logEvent(AnalyticsConstant.LOG_INSTALL_REFERRER_SERVICE_DISCONNECTED, null);
            }
        });
    }
}
