package com.huawei.hms.ads.installreferrer.api;

/**
 * Stand-in for the one interface of Huawei's install-referrer SDK (not served) that the Branch
 * SDK loads on a JVM when a session starts; nothing here implements or calls it.
 */
public interface InstallReferrerStateListener {

    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
