/*
 * Reports an in-app purchase result to the backend and turns the server's reply into analytics
 * events, a pack reload and an alert on whichever screen is current. completePayment builds a JSON
 * request from stored user data, the chosen Packs plan and the optional billing Purchase, then
 * hands it to getcompletePaymentResponse, which posts it through Retrofit asynchronously. The
 * callback branches on HTTP success, the body's status field and which of billingReason, message
 * or reason is present, and its UI work happens only when the current context is RechargeActivity
 * or HomeActivity. The calling code saved by completePayment is read again in the callback to
 * decide whether alerts are shown. A pending pack and order id can also be kept in shared
 * preferences for later lookup.
 */
package com.apps.just4laughs.helper;

import android.content.Context;
import android.os.CountDownTimer;

import com.android.billingclient.api.Purchase;
import com.apps.just4laughs.R;
import com.apps.just4laughs.activities.HomeActivity;
import com.apps.just4laughs.activities.RechargeActivity;
import com.apps.just4laughs.events.AppEventAnalytics;
import com.apps.just4laughs.events.TPartyAnalytics;
import com.apps.just4laughs.models.Packs;
import com.apps.just4laughs.utils.ApiClient;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.branch.referral.Branch;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * getInstance creates the instance on its first call, and only then sets the static context and
 * resets isInApp to false.
 */
public class SubscriptionManager {

    private static final String LOG_TAG = "Subscription Manager";
    private static SubscriptionManager instance;
    private String reason;
    private static Context context;
    private final AppSharedPrefs sharedPrefs;
    private final Gson gson;

    /**
     * Static flag set to true just before the completePayment request is sent; in this class it
     * goes back to false only when getInstance first creates the instance.
     */
    public static boolean isInApp;

    private CountDownTimer countDownTimer;
    private final String payment_type = "";
    /**
     * Set by savePendingPackFromNotify; completePayment takes its order id as a parameter instead
     * of reading this field.
     */
    public String orderId;
    private final DebugLogManager logManager;
    private final boolean isTimerOnProgress;
    private final int timerCount;
    /**
     * Holds the calling code from the latest completePayment call, with + added if missing; the
     * asynchronous callbacks read it later, so a second payment started before the first reply
     * changes what the first callback compares against.
     */
    private String calling_code = "";

    public SubscriptionManager() {
        sharedPrefs = AppSharedPrefs.getInstance();
        gson = new Gson();
        logManager = DebugLogManager.getInstance();
        timerCount = 0;
        isTimerOnProgress = false;
    }

    public static SubscriptionManager getInstance() {
        if (instance == null) {
            instance = new SubscriptionManager();
            context = MyAppContext.getInstance();
            isInApp = false;
        }
        return instance;
    }

    /**
     * Returns whatever pack id savePendingPackFromNotify last stored in shared preferences.
     */
    public String pendingPackId() {
        return sharedPrefs.getSubPendingPackId();
    }

    /**
     * A null or empty pack id is ignored and the earlier pending values stay; when the pack id is
     * present, the order id is stored even if it is null.
     */
    public void savePendingPackFromNotify(String packId, String orderid) {
        logManager.logsForDebugging(LOG_TAG, packId + " " + orderid);
        if (packId != null && !packId.equalsIgnoreCase("")) {
            sharedPrefs.setSubPendingPackId(packId);
            sharedPrefs.setSubPendingOrderId(orderid);
            this.orderId = orderid;
        }
    }

    /**
     * Does nothing when currentPlan is null. The request is built in full before the connectivity
     * check, so when offline it returns without sending anything and without setting isInApp.
     */
    public void completePayment(Purchase inAppPurchase, String reason, boolean status, String orderid, Packs currentPlan) {

        if (currentPlan != null) {

            if (MyAppContext.getInstance() instanceof RechargeActivity)
                RechargeActivity.getInstance().showProgressDialog();

            calling_code = AppSharedPrefs.getInstance().getCountryCode();
            this.reason = reason;

            try {
                // Example: a stored code of 91 becomes +91, while +44 is kept as it is.
                if (!calling_code.startsWith("+")) {
                    calling_code = "+" + calling_code;
                }

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("deviceId", AppHelper.getInstance().getDeviceId());
                jsonObject.addProperty("uniqueId", sharedPrefs.getUserId());
                jsonObject.addProperty("orderId", orderid);     // orderid,not in app
                jsonObject.addProperty("pack_id", currentPlan.getPack_id());
                jsonObject.addProperty("pack_name", currentPlan.getName());
                jsonObject.addProperty("payment_type", "googlepay");
                jsonObject.addProperty("receipt", "test");
                jsonObject.addProperty("iap_id", currentPlan.getIn_app_product_id());
                jsonObject.addProperty("calling_code", calling_code);

                // Without a Purchase, the three purchase fields are sent as empty strings, so the
                // server always receives the same set of keys.
                if (inAppPurchase != null) {
                    jsonObject.addProperty("purchaseToken", inAppPurchase.getPurchaseToken());
                    jsonObject.addProperty("googleOrderId", inAppPurchase.getOrderId());         // google success order id
                    jsonObject.addProperty("purchaseTime", inAppPurchase.getPurchaseTime());
                } else {
                    jsonObject.addProperty("purchaseToken", "");
                    jsonObject.addProperty("googleOrderId", "");         // google success order id
                    jsonObject.addProperty("purchaseTime", "");
                }

                jsonObject.addProperty("reason", reason);
                jsonObject.addProperty("status", status);
                jsonObject.addProperty("language", AppHelper.getInstance().getAppLanguageCode());

                if (!AppHelper.getInstance().isWorkingInternetPersent())    // net is not connected
                    return;

                logManager.logsForDebugging(LOG_TAG, "completePayment request: " + jsonObject.toString());

                isInApp = true;
                getcompletePaymentResponse(jsonObject, currentPlan.getPack_id());

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Sends the request asynchronously; Retrofit on Android delivers the callbacks on the main
     * thread, which lets them touch activities and dialogs directly.
     */
    public void getcompletePaymentResponse(JsonObject jsonObject, String packId) {

        Call<JsonObject> call = ApiClient.getApiService().completePayment(jsonObject);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // On every HTTP response, successful or not, the progress dialog is dismissed
                // first when RechargeActivity is current.
                if (MyAppContext.getInstance() instanceof RechargeActivity)
                    RechargeActivity.getInstance().dismiss();

                if (response.isSuccessful()) {

                    if (response.body() != null) {
                        logManager.logsForDebugging(LOG_TAG, "completePayment response: " + response.body().toString());

                        // The status is compared case-insensitively; any value other than success
                        // leads to the in-process or failed branches further down.
                        if (response.body().get("status").getAsString().equalsIgnoreCase("success")) {

                            // On success the body is checked for billingReason, then message, then
                            // reason, and only the first one present is used; a success body with
                            // none of them produces no alert and no pack reload.
                            if (response.body().has("billingReason")) {
                                String billingreason = response.body().get("billingReason").getAsString();

                                if (MyAppContext.getInstance() instanceof RechargeActivity) {
                                    Branch.getInstance().userCompletedAction("Payment_Successful");
                                    RechargeActivity.getInstance().mFirebaseAnalytics.logEvent("Payment_Successful", null);

                                    // After a confirmed payment packs are reloaded with true,
                                    // whereas the reason branch below passes false.
                                    RechargeActivity.getInstance().callGetPacks(true);

                                    if (!RechargeActivity.getInstance().isFinishing())
                                        AppHelper.getInstance().showAlertDialog(RechargeActivity.getInstance(), billingreason);

                                }
                            } else if (response.body().has("message")) {
                                // The message branch also reports success when HomeActivity is
                                // current, but only RechargeActivity reloads its packs.
                                String message = response.body().get("message").getAsString();

                                if (MyAppContext.getInstance() instanceof RechargeActivity) {
                                    Branch.getInstance().userCompletedAction("Payment_Successful");
                                    RechargeActivity.getInstance().mFirebaseAnalytics.logEvent("Payment_Successful", null);
                                    RechargeActivity.getInstance().callGetPacks(true);

                                    if (!RechargeActivity.getInstance().isFinishing())
                                        AppHelper.getInstance().showAlertDialog(RechargeActivity.getInstance(), message);

                                } else if (MyAppContext.getInstance() instanceof HomeActivity) {
                                    Branch.getInstance().userCompletedAction("Payment_Successful");
                                    HomeActivity.getInstance().mFirebaseAnalytics.logEvent("Payment_Successful", null);

                                    if (!HomeActivity.getInstance().isFinishing())
                                        AppHelper.getInstance().showAlertDialog(HomeActivity.getInstance(), message);
                                }

                            } else if (response.body().has("reason")) {
                               // In the reason branch no success event is logged, and each alert
                               // is skipped when the stored calling code is +91.
                               String  message = response.body().get("reason").getAsString();

                                if (MyAppContext.getInstance() instanceof RechargeActivity) {

                                    RechargeActivity.getInstance().callGetPacks(false);

                                    if (message != null) {
                                        if (!RechargeActivity.getInstance().isFinishing() && !calling_code.equalsIgnoreCase("+91")) {
                                            AppHelper.getInstance().showAlertDialog(RechargeActivity.getInstance(), message);
                                        }
                                    } else {
                                        if (!message.contains("0") && !RechargeActivity.getInstance().isFinishing() && !calling_code.equalsIgnoreCase("+91"))
                                            AppHelper.getInstance().showAlertDialog(RechargeActivity.getInstance(), RechargeActivity.getInstance().getString(R.string.unable_to_buy_pack));
                                    }
                                } else if (MyAppContext.getInstance() instanceof HomeActivity) {
                                    if (!HomeActivity.getInstance().isFinishing()) {
                                        if (message != null) {
                                            if (!calling_code.equalsIgnoreCase("+91"))
                                                AppHelper.getInstance().showAlertDialog(HomeActivity.getInstance(), message);
                                        } else {
                                            if (!message.contains("0") && !calling_code.equalsIgnoreCase("+91"))
                                                AppHelper.getInstance().showAlertDialog(HomeActivity.getInstance(), message);
                                        }
                                    }
                                }

                            }
                        } else {
                            // A non-success status that carries a reason is treated as a payment
                            // still in process: the reason goes to both analytics helpers and to
                            // Branch, appended after Payment_In_Process:: in the action name.
                            if (response.body().has("reason")) {
                                String message = response.body().get("reason").getAsString();
                                AppEventAnalytics.getInstance().apiFailure("completePaymentApi: ", message);
                                TPartyAnalytics.getInstance().apiFailure("completePaymentApi: ", message);

                                Branch.getInstance().userCompletedAction("Payment_In_Process::" + message);
                                if (MyAppContext.getInstance() instanceof RechargeActivity) {
                                    // A non-empty reason is shown as it is; an empty one instead
                                    // reloads packs, logs Payment_In_Process and shows the generic
                                    // in-process text.
                                    if (message != null && !message.isEmpty()) {
                                        if (!RechargeActivity.getInstance().isFinishing() && !calling_code.equalsIgnoreCase("+91"))
                                            AppHelper.getInstance().showAlertDialog(RechargeActivity.getInstance(), message);
                                    } else {

                                        RechargeActivity.getInstance().callGetPacks(true);
                                        RechargeActivity.getInstance().mFirebaseAnalytics.logEvent("Payment_In_Process", null);
                                        if (!RechargeActivity.getInstance().isFinishing() && !calling_code.equalsIgnoreCase("+91"))
                                            AppHelper.getInstance().showAlertDialog(RechargeActivity.getInstance(), RechargeActivity.getInstance().getString(R.string.payment_process));

                                    }
                                } else if (MyAppContext.getInstance() instanceof HomeActivity) {
                                    HomeActivity.getInstance().mFirebaseAnalytics.logEvent("Payment_In_Process", null);
                                    if (!HomeActivity.getInstance().isFinishing() && !calling_code.equalsIgnoreCase("+91"))
                                        AppHelper.getInstance().showAlertDialog(HomeActivity.getInstance(), message);
                                }
                            } else {

                                // No reason at all means the payment failed: Payment_Failed goes
                                // to Branch and Firebase, and RechargeActivity and HomeActivity
                                // each show their own failure string.
                                if (MyAppContext.getInstance() instanceof RechargeActivity) {

                                    Branch.getInstance().userCompletedAction("Payment_Failed");
                                    RechargeActivity.getInstance().mFirebaseAnalytics.logEvent("Payment_Failed", null);

                                    if (!RechargeActivity.getInstance().isFinishing() && !calling_code.equalsIgnoreCase("+91"))
                                        AppHelper.getInstance().showAlertDialog(RechargeActivity.getInstance(), RechargeActivity.getInstance().getString(R.string.unable_to_buy_pack));
                                } else if (MyAppContext.getInstance() instanceof HomeActivity) {

                                    Branch.getInstance().userCompletedAction("Payment_Failed");
                                    HomeActivity.getInstance().mFirebaseAnalytics.logEvent("Payment_Failed", null);

                                    if (!HomeActivity.getInstance().isFinishing() && !calling_code.equalsIgnoreCase("+91"))
                                        AppHelper.getInstance().showAlertDialog(HomeActivity.getInstance(), HomeActivity.getInstance().getString(R.string.unable_to_buy_deal));
                                }
                            }
                        }
                    }

                } else {

                    // An unsuccessful HTTP status is logged as Payment_Failed but shown to the
                    // user with the in-process text, and on both screens this alert is shown
                    // whatever the calling code is.
                    logManager.logsForError(LOG_TAG, "completePayment: failed");

                    String message = RechargeActivity.getInstance().getString(R.string.payment_process);
                    AppEventAnalytics.getInstance().apiFailure("completePaymentApi: ", message);
                    TPartyAnalytics.getInstance().apiFailure("completePaymentApi: ", message);

                    if (MyAppContext.getInstance() instanceof RechargeActivity) {

                        RechargeActivity.getInstance().mFirebaseAnalytics.logEvent("Payment_Failed", null);

                        RechargeActivity.getInstance().callGetPacks(true);

                        if (!RechargeActivity.getInstance().isFinishing()) {
                            AppHelper.getInstance().showAlertDialog(RechargeActivity.getInstance(), RechargeActivity.getInstance().getString(R.string.payment_process));
                        }

                    } else if (MyAppContext.getInstance() instanceof HomeActivity) {

                        HomeActivity.getInstance().mFirebaseAnalytics.logEvent("Payment_Failed", null);
                        AppHelper.getInstance().showAlertDialog(HomeActivity.getInstance(), HomeActivity.getInstance().getString(R.string.payment_process));
                    }
                }
            }

            // Called when no HTTP response arrives, so the dialog on RechargeActivity is dismissed
            // here as onResponse never runs; the generic error text is shown unless the calling
            // code is +91.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                logManager.logsForError(LOG_TAG, "completePayment: " + t.getMessage());
                AppEventAnalytics.getInstance().apiFailure("completePaymentApi: ", t.getMessage());
                TPartyAnalytics.getInstance().apiFailure("completePaymentApi: ", t.getMessage());

                if (MyAppContext.getInstance() instanceof RechargeActivity) {
                    RechargeActivity.getInstance().dismiss();

                    RechargeActivity.getInstance().mFirebaseAnalytics.logEvent("Payment_Failed", null);

                    RechargeActivity.getInstance().callGetPacks(true);
                    if (!RechargeActivity.getInstance().isFinishing() && !calling_code.equalsIgnoreCase("+91"))
                        AppHelper.getInstance().showAlertDialog(RechargeActivity.getInstance(), RechargeActivity.getInstance().getString(R.string.error_generic));
                } else if (MyAppContext.getInstance() instanceof HomeActivity) {
                    HomeActivity.getInstance().mFirebaseAnalytics.logEvent("Payment_Failed", null);
                    if (!calling_code.equalsIgnoreCase("+91"))
                        AppHelper.getInstance().showAlertDialog(HomeActivity.getInstance(), HomeActivity.getInstance().getString(R.string.error_generic));
                }
            }
        });
    }


    /**
     * The three states an order can be in: pending, active and failed.
     */
    public enum orderStatusEnum {
        pending,
        active,
        failed
    }
}
