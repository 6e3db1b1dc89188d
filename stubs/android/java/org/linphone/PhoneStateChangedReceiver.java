// Stand-in for linphone's PhoneStateChangedReceiver: holds the SIP call while the phone rings or is off hook, resumes it when idle.
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import stubs.sip.SipUserAgent;

public class PhoneStateChangedReceiver extends BroadcastReceiver {
    private static boolean heldByUs;

    @Override
    public void onReceive(Context context, Intent intent) {
        SipUserAgent ua = SipUserAgent.getInstance();
        if (ua == null) return;
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())
                || TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            if (ua.isActive()) {
                heldByUs = true;
                ua.hold(true);
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && heldByUs) {
            heldByUs = false;
            ua.hold(false);
        }
    }
}
