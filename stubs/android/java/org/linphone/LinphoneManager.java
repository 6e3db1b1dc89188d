// Stand-in for linphone's LinphoneManager: only tells whether the SIP engine (stubs.sip.SipUserAgent) exists.
package org.linphone;

import stubs.sip.SipUserAgent;

public class LinphoneManager {
    public static boolean isInstanciated() {
        return SipUserAgent.getInstance() != null;
    }
}
