/*
 * Collects a one-time code typed by the user and checks it with the backend's accountInit call,
 * building the request from the phone number, calling code and otp vendor kept in AppSharedPrefs.
 * On success it stores the returned user id and app data, marks the user registered and replaces
 * the whole task with HomeActivity. Any failure shows the server's reason or a generic error.
 * Resend calls getOtp, may update the stored normalized number and vendor, and restarts the
 * countdown. That is why showSentTo and startOtpTimer run both on create and after each successful
 * resend.
 */
package com.apps.just4laughs.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.apps.just4laughs.R;
import com.apps.just4laughs.database.JustForLaughsData;
import com.apps.just4laughs.helper.UserAccountConfiguration;
import com.apps.just4laughs.models.Ambiences;
import com.apps.just4laughs.models.Appconfigurations;
import com.apps.just4laughs.models.Emoticon;
import com.apps.just4laughs.models.RechargeBalanceAlert;
import com.apps.just4laughs.models.ReferAppMessages;
import com.apps.just4laughs.models.Voices;
import com.apps.just4laughs.utils.AnalyticsConstant;
import com.apps.just4laughs.utils.ApiClient;
import com.apps.just4laughs.utils.ApiInterface;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * OTP screen opened by LoginActivity once a code was sent. Verify sends accountInit and, on
 * success, registers the user and opens home in a new task. After a 30 s countdown the code can be
 * sent again.
 */
public class OtpActivity extends AppCompatActivity {

    private static final String TAG = "OtpActivity::";

    private DebugLogManager logManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    private EditText uiEt_otp;
    private TextView uiTv_subtitle, uiTv_timer, uiTv_resend;
    private FrameLayout uiFl_progress;
    /**
     * Kept so onDestroy can cancel a running countdown. It is reassigned on every resend, and by
     * then the previous timer has already finished, because resend only becomes visible in
     * onFinish.
     */
    private CountDownTimer otpTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        MyAppContext.setInstance("OtpActivity", this);
        logManager = DebugLogManager.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyAppContext.getInstance());
        mFirebaseAnalytics.logEvent(AnalyticsConstant.OTP_SCREEN, null);

        Toolbar toolbar = findViewById(R.id.otpToolbar);
        ((TextView) toolbar.findViewById(R.id.toolbarTitle)).setText(R.string.otp_title);
        // Toolbar back just finishes the screen, so no request is sent and no state is stored.
        toolbar.findViewById(R.id.toolbarBackImg).setOnClickListener(v -> finish());
        uiTv_subtitle = findViewById(R.id.activity_otpTv_subtitle);
        uiEt_otp = findViewById(R.id.activity_otpEt_otp);
        uiTv_timer = findViewById(R.id.activity_otpTv_timer);
        uiTv_resend = findViewById(R.id.activity_otpTv_resend);
        uiFl_progress = findViewById(R.id.activity_otpFrame_layout);

        // Fills the subtitle before the timer starts, so the number is visible from the first
        // frame.
        showSentTo();
        findViewById(R.id.activity_otpBtn_verify).setOnClickListener(v -> verifyOtp());
        uiTv_resend.setOnClickListener(v -> resendOtp());
        startOtpTimer();
    }

    private void showSentTo() {
        AppSharedPrefs prefs = AppSharedPrefs.getInstance();
        // Prefers the normalized number; only when it is empty does it join "+", the calling code
        // and the msisdn. For example, calling code 44 and msisdn 12345 give "+4412345".
        String number = prefs.getNormalizedNum().isEmpty()
                ? "+" + prefs.getCallingCode() + prefs.getUserMsisdn() : prefs.getNormalizedNum();
        uiTv_subtitle.setText(getString(R.string.a_verification_codes_has_been_sent, number));
    }

    /**
     * 30 s countdown with 1 s ticks; the resend control replaces it when it ends.
     */
    private void startOtpTimer() {
        uiTv_resend.setVisibility(View.GONE);
        uiTv_timer.setVisibility(View.VISIBLE);
        // 30,000 ms in total with a tick every 1,000 ms, so the label counts down roughly once per
        // second for about thirty ticks.
        otpTimer = new CountDownTimer(30000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors the remaining time, so 29,400 ms left shows as 29.
                uiTv_timer.setText(getString(R.string.otp_resend_in, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                uiTv_timer.setVisibility(View.GONE);
                // Swapping the views here is the only shown way resend becomes tappable, so a new
                // code cannot be requested while the countdown runs.
                uiTv_resend.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Checks run in order, length and then connectivity, so a too-short code is reported even when
     * offline; the request goes out only when both pass.
     */
    private void verifyOtp() {
        mFirebaseAnalytics.logEvent(AnalyticsConstant.OTP_VERIFY, null);
        AppHelper.getInstance().hideSoftKeyboard(this);
        String otp = uiEt_otp.getText().toString().trim();
        // Only a lower bound: any trimmed input of 4 or more characters passes, and anything
        // stricter is left to the server.
        if (otp.length() < 4) {
            AppHelper.getInstance().showAlertDialog(this, getString(R.string.invalid_otp));
        } else if (!AppHelper.getInstance().isInternetOn()) {
            AppHelper.getInstance().showAlertDialog(this, getString(R.string.no_internet_connection));
        } else {
            callAccountInit(otp);
        }
    }

    private void callAccountInit(String otp) {
        AppSharedPrefs prefs = AppSharedPrefs.getInstance();
        JsonObject request = new JsonObject();
        // The msisdn is built from the normalized number and Base64-encoded through AppHelper,
        // while the calling code loses any "+", so "+91" is sent as "91".
        request.addProperty("msisdn", AppHelper.getInstance().convertStringtoBase64(prefs.getNormalizedNum()));
        request.addProperty("calling_code", prefs.getCallingCode().replace("+", ""));
        request.addProperty("device_name", AppHelper.getInstance().getDeviceInfo());
        request.addProperty("otpVendor", prefs.getOtpVendor());
        request.addProperty("otp", otp);
        logManager.logsForDebugging(TAG, "accountInitApi: - Request msisdn " + request.get("msisdn"));
        // The progress overlay is shown before enqueueing and dismissed first in both callbacks,
        // so every outcome clears it.
        AppHelper.getInstance().showDottedProgressBar(uiFl_progress, this);
        // enqueue runs the call off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so they can touch views directly.
        ApiClient.getClient().create(ApiInterface.class).accountInit(request).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                AppHelper.getInstance().dismissDottedProgressBar(uiFl_progress);
                JsonObject body = response.body();
                logManager.logsForDebugging(TAG, "accountInitApi: - Response " + body);
                // body() is null for a non-2xx response. That, a missing status or any status
                // other than "success" (case ignored) all lead to the failure branch, with the
                // status read as "".
                String status = body != null && body.has("status") ? body.get("status").getAsString() : "";
                if (status.equalsIgnoreCase("success")) {
                    mFirebaseAnalytics.logEvent(AnalyticsConstant.ACCOUNT_INIT_SUCCESS, null);
                    // userId and appData are each optional; when a key is absent, the value
                    // already stored is left unchanged.
                    if (body.has("userId")) {
                        AppSharedPrefs.getInstance().setUserId(body.get("userId").getAsString());
                    }
                    if (body.has("appData") && body.get("appData").isJsonObject()) {
                        storeAppData(body.getAsJsonObject("appData"));
                    }
                    // All stores and the registered state are written before HomeActivity is
                    // started.
                    AppHelper.getInstance().setUserState(AppHelper.User_State.REGISTERED);
                    new UserAccountConfiguration(OtpActivity.this).registerUser();
                    Intent intent = new Intent(OtpActivity.this, HomeActivity.class);
                    // NEW_TASK together with CLEAR_TASK empties the current task, so nothing from
                    // before is left under home and back from there leaves the app.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    mFirebaseAnalytics.logEvent(AnalyticsConstant.ACCOUNT_INIT_FAILED, null);
                    // A null body reaches here too, and showReason then falls back to the generic
                    // text.
                    showReason(body);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                AppHelper.getInstance().dismissDottedProgressBar(uiFl_progress);
                mFirebaseAnalytics.logEvent(AnalyticsConstant.ACCOUNT_INIT_FAILED, null);
                logManager.logsForDebugging(TAG, "accountInitApi: - onFailure " + t.getMessage());
                AppHelper.getInstance().showAlertDialog(OtpActivity.this, getString(R.string.error_generic));
            }
        });
    }

    /**
     * Stores the app data of the accountInit answer as LoginActivity does for getOtp.
     */
    private void storeAppData(JsonObject appData) {
        Gson gson = new Gson();
        JustForLaughsData data = JustForLaughsData.instance();
        AppSharedPrefs prefs = AppSharedPrefs.getInstance();
        // Each array element is converted with Gson and handed to JustForLaughsData one at a time.
        // A missing key skips that section entirely and leaves whatever was stored before.
        if (appData.has("calloVoices")) {
            for (JsonElement e : appData.getAsJsonArray("calloVoices")) {
                data.setVoices(gson.fromJson(e, Voices.class));
            }
        }
        if (appData.has("calloAmbiences")) {
            for (JsonElement e : appData.getAsJsonArray("calloAmbiences")) {
                data.setAmbiences(gson.fromJson(e, Ambiences.class));
            }
        }
        if (appData.has("calloVoiceEmoticons")) {
            for (JsonElement e : appData.getAsJsonArray("calloVoiceEmoticons")) {
                data.setEmoticon(gson.fromJson(e, Emoticon.class));
            }
        }
        if (appData.has("app_configurations")) {
            // Each config goes through a round trip, parsed into its model class and serialized
            // back. The stored string therefore holds only the fields that class declares, and
            // Gson's default drops null ones.
            prefs.setAppConfiguration(gson.toJson(gson.fromJson(appData.get("app_configurations"), Appconfigurations.class)));
        }
        if (appData.has("rechargeBalanceAlert")) {
            prefs.setRechargeAlert(gson.toJson(gson.fromJson(appData.get("rechargeBalanceAlert"), RechargeBalanceAlert.class)));
        }
        if (appData.has("refer_app_messages")) {
            prefs.setReferAppMessages(gson.toJson(gson.fromJson(appData.get("refer_app_messages"), ReferAppMessages.class)));
        }
        if (appData.has("giftMinutes")) {
            // getAsString also accepts a JSON number, so a giftMinutes of 10 is stored as "10".
            prefs.setGiftMinutes(appData.get("giftMinutes").getAsString());
        }
        if (appData.has("user_message")) {
            prefs.setUserMessage(appData.get("user_message").getAsString());
        }
    }

    /**
     * Unlike verify, this does not check the code length and sends the plain msisdn (still
     * Base64-encoded), the calling code as stored under cc_code, and resendOtp set to true.
     */
    private void resendOtp() {
        mFirebaseAnalytics.logEvent(AnalyticsConstant.RESEND_OTP_CLICK, null);
        if (!AppHelper.getInstance().isInternetOn()) {
            AppHelper.getInstance().showAlertDialog(this, getString(R.string.no_internet_connection));
            return;
        }
        AppSharedPrefs prefs = AppSharedPrefs.getInstance();
        JsonObject request = new JsonObject();
        request.addProperty("msisdn", AppHelper.getInstance().convertStringtoBase64(prefs.getUserMsisdn()));
        request.addProperty("cc_code", prefs.getCallingCode());
        request.addProperty("device_name", AppHelper.getInstance().getDeviceInfo());
        request.addProperty("otpVendor", prefs.getOtpVendor());
        request.addProperty("resendOtp", true);
        logManager.logsForDebugging(TAG, "getOTPApi: - Request " + request);
        AppHelper.getInstance().showDottedProgressBar(uiFl_progress, this);
        ApiClient.getClient().create(ApiInterface.class).getOtp(request).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                AppHelper.getInstance().dismissDottedProgressBar(uiFl_progress);
                JsonObject body = response.body();
                logManager.logsForDebugging(TAG, "getOTPApi: - Response " + body);
                String status = body != null && body.has("status") ? body.get("status").getAsString() : "";
                if (status.equalsIgnoreCase("success")) {
                    mFirebaseAnalytics.logEvent(AnalyticsConstant.RESEND_OTP_SUCCESS, null);
                    // The normalized number, decoded by AppHelper from its UTF-8 form, and the
                    // vendor are saved before showSentTo rereads them. The subtitle and the next
                    // accountInit therefore use the new values.
                    if (body.has("normalizedNum")) {
                        AppSharedPrefs.getInstance().setNormalizedNum(AppHelper.getInstance().convertUTF8ToString(body.get("normalizedNum").getAsString()));
                    }
                    if (body.has("otpVendor")) {
                        AppSharedPrefs.getInstance().setOtpVendor(body.get("otpVendor").getAsString());
                    }
                    showSentTo();
                    // Restarting the countdown hides resend again until the next 30 s are over.
                    startOtpTimer();
                } else {
                    mFirebaseAnalytics.logEvent(AnalyticsConstant.RESEND_OTP_FAIL, null);
                    showReason(body);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                AppHelper.getInstance().dismissDottedProgressBar(uiFl_progress);
                // Unlike the accountInit failure path, this one writes nothing to the debug log.
                mFirebaseAnalytics.logEvent(AnalyticsConstant.RESEND_OTP_FAIL, null);
                AppHelper.getInstance().showAlertDialog(OtpActivity.this, getString(R.string.error_generic));
            }
        });
    }

    private void showReason(JsonObject body) {
        // A null body, as from a non-2xx response, or a body without "reason" falls back to the
        // generic error string.
        String message = body != null && body.has("reason") ? body.get("reason").getAsString() : getString(R.string.error_generic);
        AppHelper.getInstance().showAlertDialog(this, message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks that would otherwise keep writing to the views of a destroyed
        // activity.
        if (otpTimer != null) {
            otpTimer.cancel();
        }
    }
}
