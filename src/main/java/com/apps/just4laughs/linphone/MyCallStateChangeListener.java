/*
 * MyLinphoneManager delivers only to the implementation added last.
 */
package com.apps.just4laughs.linphone;

/** Receives call states and in-call messages on the main thread. */
public interface MyCallStateChangeListener {
    void onCallStateChanged(MyLinphoneManager.CallState state, String message);

    void onMessageReceived(String message);
}
