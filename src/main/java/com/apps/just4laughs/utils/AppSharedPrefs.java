/*
 * Keeps the app's settings and user data as strings and booleans in one private preferences file,
 * reached through a lazily created shared instance. Every public accessor goes through the private
 * get/put or getFlag/putFlag helpers, which open the file from MyAppContext's current Context on
 * each call, so MyAppContext must already hold a Context before any access. Writes use apply(),
 * which updates the in-memory values at once and writes to disk in the background, so a read right
 * after a set sees the new value. setMsisdnwithcountrycode builds its value from three other keys,
 * so those must be set before it is called.
 */
package com.apps.just4laughs.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and user data, in one SharedPreferences file. String values default
 * to "" so callers can test them with isEmpty().
 */
public class AppSharedPrefs {

    /**
     * Everything already stored lives under this file name, so changing it makes existing data
     * unreachable.
     */
    private static final String PREFS_NAME = "just4laughs_prefs";
    private static AppSharedPrefs instance;

    /**
     * Created on the first call; the object has no fields, so all state lives in the preferences
     * file.
     */
    public static AppSharedPrefs getInstance() {
        if (instance == null) {
            instance = new AppSharedPrefs();
        }
        return instance;
    }

    // Read through the current context each time, so a new application context is always used.
    private SharedPreferences prefs() {
        return MyAppContext.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A key never written, or written with null (which SharedPreferences treats as a removal),
     * reads back as "".
     */
    private String get(String key) {
        return prefs().getString(key, "");
    }

    private void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * Each flag picks its own default for a fresh install, so is_first_time starts true while the
     * others start false.
     */
    private boolean getFlag(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    private void putFlag(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Removes everything stored for the user, as when the server removes this device.
     */
    public void clearUserData() {
        // clear() drops flags as well as strings, so getIsFirstTime reads true again afterwards.
        prefs().edit().clear().apply();
    }

    public String getUserState() {
        return get("user_state");
    }

    public void setUserState(String state) {
        put("user_state", state);
    }

    public String getUserId() {
        return get("user_id");
    }

    public void setUserId(String userId) {
        put("user_id", userId);
    }

    public String getUserMsisdn() {
        return get("user_msisdn");
    }

    public void setUserMsisdn(String msisdn) {
        put("user_msisdn", msisdn);
    }

    public String getMsisdnwithcountrycode() {
        return get("msisdn_with_cc");
    }

    /**
     * Stores the calling code and the stored number together, e.g. "91" and "9876543210" give
     * "919876543210". With no number stored the value is cleared.
     */
    public void setMsisdnwithcountrycode() {
        String msisdn = getUserMsisdn();
        // The calling code wins when present. Example: with no calling code stored, a country code
        // of "+1" and a stored number "5550100" give "15550100".
        String code = getCallingCode().isEmpty() ? getCountryCode() : getCallingCode();
        // replace strips every '+', not only a leading one; only the number's emptiness is
        // checked, so an empty code stores the bare number.
        put("msisdn_with_cc", msisdn.isEmpty() ? "" : code.replace("+", "") + msisdn);
    }

    public String getNormalizedNum() {
        return get("normalized_num");
    }

    public void setNormalizedNum(String normalizedNum) {
        put("normalized_num", normalizedNum);
    }

    public String getCallingCode() {
        return get("calling_code");
    }

    public void setCallingCode(String callingCode) {
        put("calling_code", callingCode);
    }

    public String getCountryCode() {
        return get("country_code");
    }

    public void setCountryCode(String countryCode) {
        put("country_code", countryCode);
    }

    public String getOtpVendor() {
        return get("otp_vendor");
    }

    public void setOtpVendor(String otpVendor) {
        put("otp_vendor", otpVendor);
    }

    public String getAppConfiguration() {
        return get("app_configuration");
    }

    /**
     * The JSON text is stored as given; nothing here parses or checks it.
     */
    public void setAppConfiguration(String json) {
        put("app_configuration", json);
    }

    public String getlanguage() {
        return get("language");
    }

    public void setlanguage(String code) {
        put("language", code);
    }

    public String getCashfreeUrl() {
        return get("cashfree_url");
    }

    public void setCashfreeUrl(String url) {
        put("cashfree_url", url);
    }

    public void setCashfreeStatus(String status) {
        put("cashfree_status", status);
    }

    public String getcommonPaymentGateway() {
        return get("common_payment_gateway");
    }

    public void setcommonPaymentGateway(String url) {
        put("common_payment_gateway", url);
    }

    public String getTrendingUrl() {
        return get("trending_url");
    }

    public void setTrendingUrl(String url) {
        put("trending_url", url);
    }

    public String getTrendingTitle() {
        return get("trending_title");
    }

    public void setTrendingTitle(String title) {
        put("trending_title", title);
    }

    public String getGiftMinutes() {
        return get("gift_minutes");
    }

    public void setGiftMinutes(String giftMinutes) {
        put("gift_minutes", giftMinutes);
    }

    public String getUserMessage() {
        return get("user_message");
    }

    public void setUserMessage(String message) {
        put("user_message", message);
    }

    public String getLowBalanceAlert() {
        return get("low_balance_alert");
    }

    public void setLowBalanceAlert(String alert) {
        put("low_balance_alert", alert);
    }

    public String getValidity() {
        return get("validity");
    }

    public void setValidity(String validity) {
        put("validity", validity);
    }

    public void setAllPacks(String json) {
        put("all_packs", json);
    }

    public String getImpulsePack() {
        return get("impulse_pack");
    }

    public void setImpulsePack(String json) {
        put("impulse_pack", json);
    }

    public String getFreeTrialPack() {
        return get("free_trial_pack");
    }

    public void setFreeTrialPack(String json) {
        put("free_trial_pack", json);
    }

    public String getRechargeAlert() {
        return get("recharge_alert");
    }

    public void setRechargeAlert(String json) {
        put("recharge_alert", json);
    }

    public void setReferAppMessages(String json) {
        put("refer_app_messages", json);
    }

    public void setPatternArray(String json) {
        put("pattern_array", json);
    }

    public void setOtherOptions(String json) {
        put("other_options", json);
    }

    /**
     * True until something calls setIsFirstTime(false), and true again after clearUserData.
     */
    public boolean getIsFirstTime() {
        return getFlag("is_first_time", true);
    }

    public void setIsFirstTime(boolean value) {
        putFlag("is_first_time", value);
    }

    public boolean getIsHomeOpen() {
        return getFlag("is_home_open", false);
    }

    public void setIsHomeOpen(boolean value) {
        putFlag("is_home_open", value);
    }

    public boolean getIsfreeMinsUsedShowedOnce() {
        return getFlag("free_mins_used_shown", false);
    }

    public void setIsfreeMinsUsedShowedOnce(boolean value) {
        putFlag("free_mins_used_shown", value);
    }

    /**
     * MyContactObserver sets this to true on every contacts change; it stays true until set to
     * false.
     */
    public boolean getIsContactRefreshRequired() {
        return getFlag("contact_refresh_required", false);
    }

    public void setIsContactRefreshRequired(boolean value) {
        putFlag("contact_refresh_required", value);
    }

    public boolean getIsContactSynced() {
        return getFlag("contact_synced", false);
    }

    public String getSubPendingPackId() {
        return get("sub_pending_pack_id");
    }

    public void setSubPendingPackId(String packId) {
        put("sub_pending_pack_id", packId);
    }

    public void setSubPendingOrderId(String orderId) {
        put("sub_pending_order_id", orderId);
    }
}
