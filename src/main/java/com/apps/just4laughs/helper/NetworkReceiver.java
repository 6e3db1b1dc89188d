package com.apps.just4laughs.helper;

import com.apps.just4laughs.receiver.NetworkChangeReceiver;

/**
 * The calling screen's connectivity receiver; it does what the home screen's does.
 */
public class NetworkReceiver extends NetworkChangeReceiver {
}
