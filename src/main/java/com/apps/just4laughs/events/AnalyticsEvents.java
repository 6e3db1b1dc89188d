/*
 * Turns each app action into an event name plus a Bundle of string values and passes both to send,
 * which each subclass routes to its own analytics SDK. Event names are either fixed strings or
 * AnalyticsConstant values. The public methods only build arguments and keep no state.
 */
package com.apps.just4laughs.events;

import android.os.Bundle;

import com.apps.just4laughs.utils.AnalyticsConstant;

/**
 * The app's analytics calls. Each is sent as a named event with its values; the subclasses hand
 * the events to one analytics SDK each.
 */
public abstract class AnalyticsEvents {

    /**
     * Called once per event; values is null for events that carry no parameters.
     */
    protected abstract void send(String event, Bundle values);

    /**
     * Takes alternating key and value strings. The loop needs both i and i+1, so an odd trailing
     * key is dropped: values("a","1","b") holds only a=1.
     */
    private static Bundle values(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    public void apiFailure(String api, String message) {
        send("Api_Failure", values("api", api, "message", message));
    }

    public void callAttempt(String number) {
        send("Call_Attempt", values("number", number));
    }

    public void callConnected(String number) {
        send("Call_Connected", values("number", number));
    }

    public void callError(String number, String message) {
        send(AnalyticsConstant.CALL_ERROR, values("number", number, "message", message));
    }

    public void cashfreePaynowclick(String packId, String txnId, String inAppProductId) {
        send(AnalyticsConstant.CASHFREE_BUY, values("pack_id", packId, "txn_id", txnId, "inapp_id", inAppProductId));
    }

    public void checkAvailableMemory(String memory) {
        send("Available_Memory", values("memory", memory));
    }

    public void echoTest(String type, String name) {
        // Only the type "bg" uses BG_TEST_CLICK; any other type, null included, uses TEST_CLICK.
        send("bg".equals(type) ? AnalyticsConstant.BG_TEST_CLICK : AnalyticsConstant.TEST_CLICK, values("type", type, "name", name));
    }

    public void echoClose(String type, String name) {
        send("Echo_Close", values("type", type, "name", name));
    }

    public void homeCallClick(String type, String name) {
        send("Home_Call_Click", values("type", type, "name", name));
    }

    public void gamesClick() {
        send(AnalyticsConstant.GAMES_SCREEN, null);
    }

    public void sendOtp() {
        send(AnalyticsConstant.LOGIN_VERIFY, null);
    }

    public void vipPassClick() {
        send(AnalyticsConstant.VIP_PASS_CLICKED, null);
    }

    public void languageSettings(String langCode) {
        send("Language_Changed", values("language", langCode));
    }

    public void openScreen(EventTypeKeys.Screens screen) {
        // The language screen gets its own event name; any other screen is sent as Screen_Opened.
        // Both carry the enum constant's name as the page name.
        send(screen == EventTypeKeys.Screens.language ? AnalyticsConstant.SEL_LANG_SCREEN : "Screen_Opened",
                values(AnalyticsConstant.PAGE_NAME, screen.name()));
    }
}
