/*
 * Lists recharge packs or VIP passes fetched from the server and takes the user through a purchase
 * by Google Play billing, a GoPay web gateway, or a Cashfree page opened in the browser. Packs are
 * fetched in onCreate and again on every onResume, and loadList binds them to the RecyclerView. A
 * purchase entry point such as verifyBillingList, initBottomPaymentOptions or startGopayPayment
 * asks the server for a transaction id, and the response is routed by its payment_type. Guest
 * users first sign in through a bottom-sheet phone and OTP flow; its accountInit request carries
 * the chosen pack, and loginSuccessful hands that response to the same routing in
 * onTransactionResponse. The steps share state through the fields currentPack, cashfreepack,
 * paymentType, transactionId and countryCode, and the activity exposes itself through the static
 * getInstance.
 */
package com.apps.just4laughs.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.just4laughs.R;
import com.apps.just4laughs.adapter.CountryFlagsAdapter;
import com.apps.just4laughs.adapter.RechargePackAdapter;
import com.apps.just4laughs.adapter.VipPassAdapter;
import com.apps.just4laughs.billing.BillingClientManager;
import com.apps.just4laughs.database.JustForLaughsData;
import com.apps.just4laughs.events.AppEventAnalytics;
import com.apps.just4laughs.events.TPartyAnalytics;
import com.apps.just4laughs.fragment.RechargeBalanceFragment;
import com.apps.just4laughs.helper.UserAccountConfiguration;
import com.apps.just4laughs.models.Ambiences;
import com.apps.just4laughs.models.Appconfigurations;
import com.apps.just4laughs.models.Country;
import com.apps.just4laughs.models.Emoticon;
import com.apps.just4laughs.models.Packs;
import com.apps.just4laughs.models.RechargeBalanceAlert;
import com.apps.just4laughs.models.ReferAppMessages;
import com.apps.just4laughs.models.Voices;
import com.apps.just4laughs.utils.ApiClient;
import com.apps.just4laughs.utils.ApiInterface;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.apps.just4laughs.utils.ProgressDialogCustom;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.branch.referral.Branch;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RechargeActivity extends AppCompatActivity {
    private RechargePackAdapter rechargePackAdapter;
    private JustForLaughsData justForLaughsData;
    private RecyclerView uiRv_packList;
    private LinearLayout ui_llpaynow;
    private RelativeLayout uill_paymentFailed;
    private TextView uitv_creditsTitle;
    private AppCompatTextView uitv_toolbartitle;
    /**
     * Product ids of the current pack list. loadList rebuilds it each time, skipping the null
     * placeholder that a distributor-transaction response puts at index 0.
     */
    public List<String> prod_list;
    private ProgressDialogCustom progressDialogCustom;
    public BillingClientManager billingClientManager;
    /**
     * The activity most recently passed to setInstance. onCreate replaces it each time, and
     * getInstance returns it to any caller, including onResume itself.
     */
    private static RechargeActivity instance;
    /**
     * The last transaction id read from an initiateTransaction or accountInit response. A response
     * without a transactionId leaves the previous value in place, and routing runs only while the
     * value is non-empty.
     */
    private String transactionId = "";

    private AppEventAnalytics appEventAnalytics;
    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The calling code saved when the login sheet's spinner is set up. Closing or dismissing the
     * sheet writes it back to the shared preferences; loginSuccessful first overwrites it with the
     * code the user signed in with.
     */
    private String prev_code = "";
    /**
     * The calling code the spinner started with. The spinner callback compares countryCode against
     * it to decide which code to use when it looks up the country name.
     */
    private String finalCode = "";
    private Gson gson = new Gson();
    private WebView ui_wvgopay;
    private FrameLayout ui_fldottedpb;
    private TPartyAnalytics tPartyAnalytics;
    /**
     * Taken from the "isVip" intent extra. It selects the toolbar title, the sub_status sent to
     * getPacks ("VIP" or "0") and which adapter loadList uses.
     */
    private boolean isVip = false;
    /**
     * Digits-only calling code, for example "91" when the stored code is "+91". Only "91" allows
     * the Cashfree path. updateCountryFlagSpinner and a user's spinner choice overwrite it.
     */
    private String countryCode = "";
    /**
     * Sent to the server as the resendOtp flag. The resend and "not received" actions set it to
     * true, and the request-OTP button sets it to false.
     */
    private boolean isResendOtp = false;
    private String msisdn;
    private LinearLayout loginLayout;
    private AlertDialog gopayAlert;
    private ProgressDialog login_progressDialog;
    private LinearLayout otp_code_layout, not_recieve_layout;
    private String calling_code;
    private AppCompatTextView textView_country_code, button_request_OTP, resendOTP, tv_title_timer;
    private Spinner country_flags_spinner;
    /**
     * The pack being paid for through Cashfree. openCashFreeWebView reads it and
     * closeCashFreePaymentPopUp clears it, so it must be set before the browser page is opened.
     */
    private Packs cashfreepack;
    private AppCompatCheckBox cb_tnclogin;
    private BottomSheetDialog dialog;
    /**
     * The pack the user chose last. The routing after a transaction id, the guest accountInit
     * request and onGopayTransactionResponse all read it, and closeCashFreePaymentPopUp clears it.
     */
    private Packs currentPack;
    private VipPassAdapter vipPassAdapter;
    private BottomSheetDialog mBottomSheetDialog;
    /**
     * Set when getPacks reports distTransaction=true. It is passed to RechargePackAdapter together
     * with the null placeholder inserted at index 0 of the list.
     */
    private Boolean isDistTransaction = false;
    private String bannerurl = "";
    static AppCompatEditText edittext_otp;
    private AppCompatEditText user_registered_no;
    private AppCompatTextView button_verify_OTP;
    private AppCompatCheckBox cb_tncotp;
    private AppCompatTextView uitv_login_bottomsheet_tvsubtitle;
    /**
     * Counts spinner selection callbacks for the current login sheet. Only the second and later
     * callbacks count as a user choice, and the sheet's dismiss listener resets it to 0.
     */
    private int check = 0;
    /**
     * Set to true when the GoPay web activity is launched and back to false on each resume or when
     * the launch fails.
     */
    public boolean refreshList = false;
    public String finalStatus = "";
    private final String TAG = "RechargeActivity::";
    /**
     * Payment route in use: "googlepay", "gopay", "cashfree", or whatever payment_type the server
     * returns, which replaces the local choice. Routing after a transaction id branches on this
     * value.
     */
    private String paymentType = "";
    private CountDownTimer callOTPtimer;
    private RechargeBalanceFragment rechargeBalanceFragment;
    private DebugLogManager logManager;
    /**
     * Pack list from the last successful getPacks response. It may hold a null at index 0 when a
     * distributor transaction is flagged.
     */
    ArrayList<Packs> mPackList = new ArrayList<>();

    /**
     * Called from onCreate before any request is sent, so getInstance already returns this
     * activity when the callbacks and onResume run.
     */
    private void setInstance(RechargeActivity rechargeActivity) {
        instance = rechargeActivity;
    }

    public static RechargeActivity getInstance() {
        return instance;
    }

    public String txnId = "";
    /**
     * Set once onGopayTransactionResponse has run and cleared on each onResume. It keeps
     * onTransactionResponse from starting the GoPay step a second time for a transaction already
     * handled.
     */
    private Boolean isTxnResponseRcvd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logManager = DebugLogManager.getInstance();
        progressDialogCustom = new ProgressDialogCustom(this);
        // Registers this activity as the shared instance before any other setup step uses
        // getInstance.
        setInstance(this);
        justForLaughsData = JustForLaughsData.instance();
        if (getIntent().hasExtra("isVip")) {
            isVip = getIntent().getBooleanExtra("isVip", false);
        }
        MyAppContext.setInstance("RechargeActivity", this);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyAppContext.getInstance());
        appEventAnalytics = AppEventAnalytics.getInstance();
        tPartyAnalytics = TPartyAnalytics.getInstance();
        // The stored code is cleaned to digits so it can be compared with "91". For example, "+
        // 91" loses the space and then the leading plus, giving "91".
        countryCode = AppSharedPrefs.getInstance().getCallingCode();
        countryCode = countryCode.replaceAll("\\s", "");
        if (countryCode.startsWith("+")) {
            countryCode = countryCode.substring(1);
        }
        logManager.logsForDebugging(TAG, "countryCode::" + countryCode);

        // Must run before callGetPacks, because it inflates the layout and binds the views that
        // the getPacks callbacks write to (the credits title and the dotted progress frame).
        updateLanguage();
        billingClientManager = BillingClientManager.getInstance();
        // The billing client is started here so it is ready by the time a Google Play purchase
        // calls querySkuDetails.
        billingClientManager.initBillingClient(this);
        // The first fetch shows the dotted progress bar. onResume fetches again without it, so the
        // first launch sends two getPacks requests.
        if (AppHelper.getInstance().isInternetOn())
            callGetPacks(true);
        else
            AppHelper.getInstance().showAlertDialogWithFinishActivity(RechargeActivity.this, getString(R.string.no_internet_connection));

        // Falls back to the stored country code when no calling code is saved, whether it is null
        // or empty.
        calling_code = AppSharedPrefs.getInstance().getCallingCode();
        if (calling_code == null || calling_code.equalsIgnoreCase("")) {
            calling_code = AppSharedPrefs.getInstance().getCountryCode();
        }
    }

    /**
     * Applies the app's language before inflating the layout, so every string resolved during
     * inflation and afterwards comes from that locale.
     */
    private void updateLanguage() {
        Resources resources = getResources();
        String langCode = AppHelper.getInstance().getAppLanguageCode();
        DebugLogManager.getInstance().logsForDebugging(TAG, "langCode::" + langCode);
        final Locale locale = new Locale(langCode);
        // Sets both the JVM default locale and the resources configuration. Setting only the
        // default locale would not change which string resources getString returns.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        // Inflating here, after the configuration update, is what makes the layout pick up the
        // language. uiInitialize must follow because it looks the views up.
        setContentView(R.layout.activity_recharge);
        uiInitialize();
    }

    @Override
    public void onResume() {
        // Each resume fetches the packs again without the progress bar, so the list and the credit
        // balance pick up purchases made in the browser or the GoPay web activity.
        super.onResume();
        DebugLogManager.getInstance().logsForDebugging(TAG, AppHelper.getInstance().getPreviousGoPayUrl());
        if (AppHelper.getInstance().isInternetOn()) {
            callGetPacks(false);
            getInstance().refreshList = false;
        } else
            AppHelper.getInstance().showAlertDialogWithFinishActivity(RechargeActivity.this, getString(R.string.no_internet_connection));
        // Reset so that a new GoPay transaction after returning to this screen can show its
        // confirmation again.
        isTxnResponseRcvd = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancels the OTP timer so that onTick and onFinish do not update views of a destroyed
        // activity, and clears the pending pack references.
        super.onDestroy();
        closeCashFreePaymentPopUp();
        cancelOTPTimer();
    }

    /**
     * Binds the views and sets the toolbar title from isVip. The pay-now bar and the
     * payment-failed panel start hidden.
     */
    private void uiInitialize() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.rechargeSecToolbar);
        uitv_toolbartitle = (AppCompatTextView) toolbar.findViewById(R.id.toolbarTitle);
        ui_wvgopay = (WebView) findViewById(R.id.activity_recharge_gopaywv);
        ui_fldottedpb = (FrameLayout) findViewById(R.id.activity_rechargeFrame_layout);
        if (isVip) {
            uitv_toolbartitle.setText(getString(R.string.vip_pass));
        } else {
            uitv_toolbartitle.setText(getString(R.string.recharge));
        }
        uitv_creditsTitle = (TextView) findViewById(R.id.activity_rechargeSecTv_totalcredits);
        AppCompatImageView imageView_back = (AppCompatImageView) toolbar.findViewById(R.id.toolbarBackImg);
        uiRv_packList = (RecyclerView) findViewById(R.id.activity_rechargeSecRv_packList);
        ui_llpaynow = (LinearLayout) findViewById(R.id.activity_rechargell_paynow);
        uill_paymentFailed = (RelativeLayout) findViewById(R.id.activity_rechargell_paymentfailed);
        ui_llpaynow.setVisibility(View.GONE);
        uill_paymentFailed.setVisibility(View.GONE);
        imageView_back.setOnClickListener((v) -> {
            finish();
        });
    }


    /**
     * Builds the getPacks request from the user id, calling code, network operator codes,
     * connection type and subscription status. With no connection it only shows a toast, and only
     * while the activity is not finishing.
     */
    public void callGetPacks(boolean showOption) {
        if (AppHelper.getInstance().isInternetOn()) {
            // The connection type defaults to "wifi" and becomes "data" only when mobile data is
            // reported as active.
            String connectionType = "wifi";
            if (AppHelper.getInstance().checkMobileData()) {
                connectionType = "data";
            }
            // Only the first fetch shows the progress bar; the onFailure handler shows its
            // finishing alert only while that bar is visible.
            if (showOption)
                showProgressDialog();

            JsonObject subscription_data = new JsonObject();
            subscription_data.addProperty("userId", AppSharedPrefs.getInstance().getUserId());
            subscription_data.addProperty("calling_code", AppSharedPrefs.getInstance().getCallingCode());
            subscription_data.addProperty("mcc", AppHelper.getInstance().getPrimaryMcc());
            subscription_data.addProperty("mnc", AppHelper.getInstance().getPrimaryMnc());
            subscription_data.addProperty("connectionType", connectionType);

            if (isVip)
                subscription_data.addProperty("sub_status", "VIP");
            else
                subscription_data.addProperty("sub_status", "0");

            hitGetPacksApi(subscription_data);
        } else {
            if (!isFinishing()) {
                Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the request asynchronously. On a "success" status it stores the packs, credit balance,
     * banner and alert data and rebuilds the list; on "remove" it shows the device-removal dialog.
     * Responses with no body or no status are ignored apart from hiding the progress bar.
     */
    private void hitGetPacksApi(JsonObject subscription_data) {
        Call<JsonObject> call = ApiClient.getClient().create(ApiInterface.class).getPacks(subscription_data);
        logManager.logsForDebugging(TAG, "getPacksApi: - Request " + subscription_data.toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The progress bar is hidden first, on every response with or without a body, so
                // it never stays up after a reply.
                dismiss();
                Type listType = new TypeToken<ArrayList<Packs>>() {
                }.getType();
                JsonObject responseObj = response.body();
                if (responseObj != null) {
                    logManager.logsForDebugging(TAG, "getPacksApi: - Response Code" + String.valueOf(response.body()));
                    if (responseObj.has("status")) {
                        String status = responseObj.get("status").getAsString();
                        if (status.equalsIgnoreCase("success")) {
                            if (responseObj.has("packs")) {
                                // The parsed list replaces mPackList and is also cached as JSON in
                                // the shared preferences. When the response has no "packs", the
                                // old list stays and loadList redraws it.
                                mPackList = new Gson().fromJson(responseObj.get("packs").toString(), listType);
                                AppSharedPrefs.getInstance().setAllPacks(new Gson().toJson(mPackList));
                                if (responseObj.has("creditBalance")) {
                                    // toString on a JSON string keeps its quotes, so the stored
                                    // value is quoted and the quotes are removed again for
                                    // display. For example, the stored value "\"50\"" is shown as
                                    // 50.
                                    AppSharedPrefs.getInstance().setValidity(responseObj.get("creditBalance").toString());
                                    uitv_creditsTitle.setVisibility(View.VISIBLE);
                                    String credit_Balance = AppSharedPrefs.getInstance().getValidity().replace("\"", "");
                                    uitv_creditsTitle.setText(credit_Balance);
                                }
                                if (responseObj.has("distBannerUrl")) {
                                    bannerurl = responseObj.get("distBannerUrl").getAsString();
                                }
                                // A null entry is inserted at index 0 of the list as a placeholder
                                // row for the distributor transaction. The code that walks the
                                // list skips nulls.
                                if (responseObj.has("distTransaction") && (responseObj.get("distTransaction").getAsBoolean())) {
                                    isDistTransaction = true;
                                    mPackList.add(0, null);
                                }
                                // The alert data is cached as JSON. A one-time discount flag on
                                // AppHelper opens the recharge-balance fragment and is cleared
                                // first, so the fragment opens only once per flag.
                                if (responseObj.has("rechargeBalanceAlert")) {
                                    if (responseObj.get("rechargeBalanceAlert") != null) {
                                        JsonObject rechargeBalanceAlert = responseObj.get("rechargeBalanceAlert").getAsJsonObject();

                                        if (rechargeBalanceAlert != null) {
                                            RechargeBalanceAlert rechargeBalanceAlertData = new Gson().fromJson(rechargeBalanceAlert.toString(), RechargeBalanceAlert.class);
                                            AppSharedPrefs.getInstance().setRechargeAlert(new Gson().toJson(rechargeBalanceAlertData));
                                        }
                                    }
                                    if (AppHelper.getInstance().showDiscountDialog) {
                                        AppHelper.getInstance().showDiscountDialog = false;
                                        openRechargeBalanceScreen();
                                    }
                                }
                            }
                            // Runs on every "success" status, even when "packs" is missing, so the
                            // list always gets redrawn.
                            loadList();
                        } else if (status.equalsIgnoreCase("remove")) {
                            AppHelper.getInstance().showRemoveDeviceDialog(getString(R.string.device_remove),
                                    RechargeActivity.this);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                logManager.logsForDebugging(TAG, "getPacksApi: - onFailure " + t.getMessage());
                appEventAnalytics.apiFailure("getPacksApi: ", t.getMessage());
                tPartyAnalytics.apiFailure("getPacksApi: ", t.getMessage());
                // The error alert, which finishes the activity, is shown only while the dotted
                // progress bar is showing. Otherwise the failure is only logged and reported to
                // analytics.
                if (ui_fldottedpb.getVisibility() == View.VISIBLE) {
                    dismiss();
                    AppHelper.getInstance().showAlertDialogWithFinishActivity(RechargeActivity.this, getString(R.string.error_generic));
                }
            }
        });
    }

    /**
     * Hides the shared dotted progress bar. Almost every request path calls it on completion or
     * failure.
     */
    public void dismiss() {
        AppHelper.getInstance().dismissDottedProgressBar(ui_fldottedpb);
    }

    /**
     * Posted to the UI thread so that it can be called from any thread.
     */
    public void showProgressDialog() {
        runOnUiThread(() -> {
            AppHelper.getInstance().showDottedProgressBar(ui_fldottedpb, RechargeActivity.this);
        });
    }

    /**
     * A new fragment is created on every call, so isAdded is always false here and every call adds
     * another instance. It goes into the back stack so that Back or removeRechargeFragment can pop
     * it.
     */
    private void openRechargeBalanceScreen() {
        rechargeBalanceFragment = new RechargeBalanceFragment();
        if (!rechargeBalanceFragment.isAdded()) {
            // commitAllowingStateLoss lets this run from a network callback even after the
            // activity has saved its state; a plain commit would throw in that case.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_recharge_container, rechargeBalanceFragment)
                    .addToBackStack(null)
                    .attach(rechargeBalanceFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Removes the current fragment and also pops the back-stack entry that
     * openRechargeBalanceScreen added. Nothing happens if no fragment was ever created.
     */
    public void removeRechargeFragment() {
        if (rechargeBalanceFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.remove(rechargeBalanceFragment);
            trans.commitAllowingStateLoss();
            fm.popBackStack();
        }
    }

    /**
     * Rebuilds prod_list and a new adapter from mPackList on the UI thread, then attaches it with
     * a vertical layout manager. VIP mode uses VipPassAdapter; otherwise RechargePackAdapter gets
     * the distributor flag and banner URL too.
     */
    public void loadList() {
        runOnUiThread(() -> {
            int size = 0;
            if (mPackList != null)
                size = mPackList.size();
            prod_list = new ArrayList<>();
            for (int i = 0; i < mPackList.size(); i++) {
                Packs pack_obj = mPackList.get(i);
                if (pack_obj != null)
                    prod_list.add(pack_obj.getPack_id());
            }
            // Each branch also logs a Branch analytics event for the screen that was opened.
            if (isVip) {
                vipPassAdapter = new VipPassAdapter(RechargeActivity.this, mPackList, null, bannerurl);
                Branch.getInstance().userCompletedAction("VIP_Pass_list_Opened");
            } else {
                Branch.getInstance().userCompletedAction("Recharge_Screen_Opened");
                rechargePackAdapter = new RechargePackAdapter(RechargeActivity.this, mPackList, isDistTransaction, bannerurl, null);
            }
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(RechargeActivity.this,
                    LinearLayoutManager.VERTICAL, false);
            uiRv_packList.setLayoutManager(linearLayoutManager);
            if (isVip) {
                uiRv_packList.setAdapter(vipPassAdapter);
                vipPassAdapter.notifyDataSetChanged();
            } else {
                uiRv_packList.setAdapter(rechargePackAdapter);
                rechargePackAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Entry point for a Google Play purchase. A guest is sent to the login sheet with payment type
     * "googlepay", and the transaction is requested after the OTP check. A registered user
     * requests the transaction id at once.
     */
    public void verifyBillingList(Packs packDetails) {
        currentPack = packDetails;
        logManager.logsForDebugging(TAG, "inappid:" + packDetails.getIn_app_product_id());
        if (AppHelper.getInstance().getUserState() == AppHelper.User_State.GUEST) {
            paymentType = "googlepay";
            openBottomSheet(packDetails, "googlepay");
        } else {
            callRequestTransactionId(currentPack, "googlepay");
        }
    }

    /**
     * Turns a subscription pack into a one-time Cashfree pack. For example, a subscription with id
     * "p10" becomes type "pack" with id "cashfree_p10"; packs of any other type are left as they
     * are.
     */
    public void updateCashfreePack() {
        if ((cashfreepack != null) && (cashfreepack.getPackType().equalsIgnoreCase("subscription"))) {
            cashfreepack.setPackType("pack");
            String packId = "cashfree_" + cashfreepack.getPack_id();
            cashfreepack.setPack_id(packId);
        }
    }

    /**
     * Cashfree is allowed only when countryCode is "91"; otherwise a generic error toast is shown
     * and nothing is sent. Every other payment type goes straight to requestTxnId.
     */
    public void callRequestTransactionId(Packs pack, String paymentType) {
        if (paymentType.equalsIgnoreCase("cashfree")) {
            if (countryCode.equalsIgnoreCase("91")) {
                // cashfreepack and pack are the same object, so updateCashfreePack changes the
                // pack that requestTxnId sends: its pack_id and pack_type already carry the
                // Cashfree form.
                cashfreepack = pack;
                updateCashfreePack();
                requestTxnId(pack, paymentType);
            } else {
                Toast.makeText(this, getResources().getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
            }
        } else
            requestTxnId(pack, paymentType);
    }

    /**
     * Builds the initiateTransaction request from the base64 normalized number, country code, pack
     * fields, payment type and user id. A pack with a null or empty id gets a generic error toast
     * and no request.
     */
    public void requestTxnId(Packs pack, String paymentType) {
        if (AppHelper.getInstance().isInternetOn()) {
            String userMsisdn = AppSharedPrefs.getInstance().getNormalizedNum();
            String normalizedNumbase64 = AppHelper.getInstance().convertStringtoBase64(userMsisdn);
            if (pack != null && pack.getPack_id() != null && !pack.getPack_id().isEmpty()) {
                JsonObject transaction_data = new JsonObject();
                transaction_data.addProperty("msisdn", normalizedNumbase64);
                transaction_data.addProperty("cc_code", AppSharedPrefs.getInstance().getCountryCode());
                transaction_data.addProperty("pack_id", pack.getPack_id());
                transaction_data.addProperty("payment_type", paymentType);
                transaction_data.addProperty("pack_type", pack.getPackType());
                transaction_data.addProperty("inappid", pack.getIn_app_product_id());
                transaction_data.addProperty("userid", AppSharedPrefs.getInstance().getUserId());

                hitRequestTransactionId(transaction_data);
            } else {
                Toast.makeText(this, getResources().getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
            }

        } else {
            if (!isFinishing()) {
                Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the transaction request. On "success" it saves the OTP vendor and transaction id, then
     * routes by payment type: Google Play billing, the GoPay confirmation, or the Cashfree browser
     * page when countryCode is "91". "failed" shows the server's reason and "remove" shows the
     * device-removal dialog.
     */
    private void hitRequestTransactionId(JsonObject transaction_data) {
        Call<JsonObject> call = ApiClient.getClient().create(ApiInterface.class).initiateTransaction(transaction_data);
        logManager.logsForDebugging(TAG, "requestTransactonIdApi: - Request " + transaction_data.toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject responseObj = response.body();
                if (responseObj != null) {
                    logManager.logsForDebugging(TAG, "requestTransactonIdApi: - response " + responseObj);
                    String status = responseObj.get("status").getAsString();
                    if (status.equalsIgnoreCase("success")) {
                        // A payment_type in the response replaces the one chosen on the device,
                        // and the branches below use the server's value.
                        if (responseObj.has("payment_type")) {
                            paymentType = responseObj.get("payment_type").getAsString();
                        }
                        if (responseObj.has("otpVendor")) {
                            String otpVendor = responseObj.get("otpVendor").getAsString();
                            AppSharedPrefs.getInstance().setOtpVendor(otpVendor);
                        }

                        if (responseObj.has("transactionId")) {
                            transactionId = responseObj.get("transactionId").getAsString();
                            // For isSAuser the response also runs through onTransactionResponse.
                            // The gopayAlert check in onGopayTransactionResponse keeps the GoPay
                            // branch below from opening a second dialog.
                            if (AppHelper.getInstance().isSAuser)
                                onTransactionResponse(responseObj);
                        }
                        // An empty or missing transaction id ends the flow with a generic error
                        // alert.
                        if (transactionId != null && !transactionId.isEmpty()) {
                            if (paymentType.equalsIgnoreCase("googlepay")) {
                                if (currentPack != null) {
                                    billingClientManager.querySkuDetails(currentPack, transactionId);
                                } else {
                                    AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getString(R.string.error_generic));
                                }
                            } else if (paymentType.equalsIgnoreCase("gopay")) {
                                onGopayTransactionResponse(transactionId);
                            } else if (countryCode.equalsIgnoreCase("91")) {
                                if (AppHelper.getInstance().isInternetOn()) {
                                    // openCashFreeWebView reads cashfreepack, so it is set from
                                    // currentPack first.
                                    cashfreepack = currentPack;
                                    openCashFreeWebView();
                                } else {
                                    AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getString(R.string.no_internet_connection));
                                }
                            }
                        } else {
                            dismiss();
                            AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getString(R.string.error_generic));
                        }
                    } else if (status.equalsIgnoreCase("failed")) {
                        if (responseObj.has("reason")) {
                            String reason_msg = responseObj.get("reason").getAsString();
                            Branch.getInstance().userCompletedAction("Request_Transaction_Failure::" + reason_msg);
                            mFirebaseAnalytics.logEvent("Request_Transaction_Failure_" + reason_msg, null);
                            if ((reason_msg != null) && (!reason_msg.isEmpty())) {
                                AppHelper.getInstance().showAlertDialog(RechargeActivity.this, reason_msg);
                            }
                        }
                    } else if (status.equalsIgnoreCase("remove")) {
                        AppHelper.getInstance().showRemoveDeviceDialog(getString(R.string.device_remove),
                                RechargeActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismiss();
                appEventAnalytics.apiFailure("requestTransactonIdApi: ", t.getMessage());
                tPartyAnalytics.apiFailure("requestTransactonIdApi: ", t.getMessage());
                logManager.logsForDebugging(TAG, "onFailure()::" + t.getMessage());
                AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getString(R.string.error_generic));
                Branch.getInstance().userCompletedAction("Request_Transaction_Failure::" + t.getMessage());
                mFirebaseAnalytics.logEvent("Request_Transaction_Failure_" + t.getMessage(), null);
            }
        });
    }

    /**
     * Hides the payment-failed panel with a fade-out if it is showing, and always clears both
     * pending pack references.
     */
    private void closeCashFreePaymentPopUp() {
        if (uill_paymentFailed != null && uill_paymentFailed.isShown()) {
            Animation slideDown = AnimationUtils.loadAnimation(this,
                    R.anim.fade_out);
            uill_paymentFailed.setAnimation(slideDown);
            uill_paymentFailed.setVisibility(View.GONE);
        }
        currentPack = null;
        cashfreepack = null;
    }

    /**
     * Opens the Cashfree page in a browser with the user's number, base64-encoded, as the msisdn
     * query parameter. It does nothing unless cashfreepack and its pack id are set.
     */
    private void openCashFreeWebView() {
        if ((cashfreepack != null) && (cashfreepack.getPack_id() != null)) {
            appEventAnalytics.cashfreePaynowclick(cashfreepack.getPack_id(), transactionId, cashfreepack.getIn_app_product_id());
            tPartyAnalytics.cashfreePaynowclick(cashfreepack.getPack_id(), transactionId, cashfreepack.getIn_app_product_id());
            if (mBottomSheetDialog != null && (mBottomSheetDialog.isShowing()))
                mBottomSheetDialog.dismiss();
            String url;
            url = AppSharedPrefs.getInstance().getCashfreeUrl();
            // A missing, empty or literal "null" URL in the preferences falls back to a built-in
            // default.
            if (url == null || url.isEmpty() || url.equalsIgnoreCase("null"))
                url = "https://www.billing-portal.example/cashfree/fetchData.php";
            logManager.logsForDebugging(TAG, "url:" + url);
            String msisdn = AppSharedPrefs.getInstance().getMsisdnwithcountrycode();
            String base64msisdn = AppHelper.getInstance().convertStringtoBase64(msisdn);
            String base64msisdn_url = url + "?msisdn=" + base64msisdn;
            // Chrome is asked for explicitly when it is installed, and an exception from that
            // launch is only printed. Otherwise an implicit VIEW intent lets the system choose a
            // handler.
            if (isAppInstalled("com.android.chrome")) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(base64msisdn_url));
                    browserIntent.setPackage("com.android.chrome");
                    startActivity(browserIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(base64msisdn_url)); //creation of implicit intent
                startActivity(intent);
            }
            // The pack references are cleared right after the launch, so returning to the screen
            // does not reuse them.
            closeCashFreePaymentPopUp();
        }
    }


    /**
     * Looks up the package's ApplicationInfo; NameNotFoundException means the package is not
     * installed.
     */
    public boolean isAppInstalled(String packageName) {
        try {
            getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Sets the title again on every start, using the same isVip rule as uiInitialize.
        uitv_toolbartitle.setText(getString(isVip ? R.string.vip_pass : R.string.recharge));
    }

    /**
     * Shows the payment-choice sheet for a pack. Google calls verifyBillingList and dismisses the
     * sheet; Cashfree requests a transaction and leaves the sheet open, and openCashFreeWebView
     * dismisses it later.
     */
    public void initBottomPaymentOptions(Packs packDetails) {
        currentPack = packDetails;
        mBottomSheetDialog = new BottomSheetDialog(RechargeActivity.this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_paymentoptions, null);

        LinearLayout ll_google = sheetView.findViewById(R.id.fragment_history_bottom_sheet_google);
        LinearLayout ll_cashfree = sheetView.findViewById(R.id.fragment_history_bottom_sheet_cashfree);

        ll_google.setOnClickListener(v -> {
            logManager.logsForDebugging(TAG, "initBottomPaymentOptions onClick");
            verifyBillingList(currentPack);
            mBottomSheetDialog.dismiss();
            Branch.getInstance().userCompletedAction("Recharge_via_google::" + currentPack.getName());
        });

        // The null check covers a pack reference already cleared by closeCashFreePaymentPopUp.
        ll_cashfree.setOnClickListener(v -> {
            if (currentPack != null) {
                cashfreepack = currentPack;
                callRequestTransactionId(currentPack, "cashfree");
                Branch.getInstance().userCompletedAction("Recharge_via_cashfree::" + currentPack.getName());
            }
        });

        mBottomSheetDialog.setContentView(sheetView);
        if (!isFinishing()) {
            mBottomSheetDialog.show();
        }
    }

    /**
     * For request code 100 it clears the Cashfree pack, hides the pay-now bar and fetches the
     * packs again without the progress bar.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            cashfreepack = null;
            ui_llpaynow.setVisibility(View.GONE);
            callGetPacks(false);
        }
    }

    /**
     * Builds the guest login sheet: phone entry with a country spinner and T&C checkbox, then OTP
     * entry with its own checkbox and resend timer. paymentType and currentPack are saved first
     * because the accountInit request made after the OTP check reads them.
     */
    public void openBottomSheet(Packs pack, String paymentType) {
        this.paymentType = paymentType;
        currentPack = pack;
        View view = getLayoutInflater().inflate(R.layout.layout_bottomsheet_login, null);
        dialog = new BottomSheetDialog(this, R.style.DialogStyle);
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout ll_close = (LinearLayout) view.findViewById(R.id.ll_closebottomdialog);
        AppCompatTextView titleTv;
        loginLayout = view.findViewById(R.id.login_layout);
        LinearLayout ll_ur_no_spinner = (LinearLayout) view.findViewById(R.id.login_bottomsheetspinner_ll);
        SpannableString ss;
        not_recieve_layout = view.findViewById(R.id.bottom_not_recieve_otp_layout);
        country_flags_spinner = view.findViewById(R.id.flags_spinner);
        button_verify_OTP = view.findViewById(R.id.buttonVerifyOTP);
        button_request_OTP = view.findViewById(R.id.buttonLogin);
        user_registered_no = (AppCompatEditText) view.findViewById(R.id.editTextRegisterdNo);
        textView_country_code = view.findViewById(R.id.country_code);
        otp_code_layout = view.findViewById(R.id.otp_layout);
        titleTv = view.findViewById(R.id.login_bottomsheet_tv);
        uitv_login_bottomsheet_tvsubtitle = view.findViewById(R.id.login_bottomsheet_tvotpsubtitle);
        ss = new SpannableString(getString(R.string.use_the_mobile_number_to_register_or_login_just4laugh));
        // The colored span uses fixed offsets 43 to 53 of the string resource. Any translation or
        // wording must be at least 53 characters long, or setSpan throws
        // IndexOutOfBoundsException.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 43, 53, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTv.setText(ss);
        edittext_otp = (AppCompatEditText) view.findViewById(R.id.otpedittext);
        cb_tnclogin = view.findViewById(R.id.tnc_cb_text);
        AppCompatTextView tvtnc = view.findViewById(R.id.bottomsheet_tnctext);
        AppCompatTextView tvtnc_otp = view.findViewById(R.id.bottomsheet_tncotptext);
        cb_tncotp = view.findViewById(R.id.tnc_cb_text_otp);
        resendOTP = view.findViewById(R.id.dialog_resendOTP);
        tv_title_timer = view.findViewById(R.id.dialog_otp_callotptimer);

        tvtnc.setMovementMethod(LinkMovementMethod.getInstance());
        tvtnc_otp.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.setContentView(view);
        // The dotted progress bar is hidden once the sheet is up.
        if (!dialog.isShowing()) {
            dialog.show();
            dismiss();
        }
        dialog.setOnDismissListener(dialog -> {
            // This runs on every dismissal, including the one in loginSuccessful. Resetting check
            // makes the next sheet's spinner ignore its initial selection again, and the calling
            // code saved when the sheet opened is restored; loginSuccessful first saves the code
            // the user signed in with.
            check = 0;
            AppSharedPrefs.getInstance().setCallingCode(prev_code);
        });

        ll_ur_no_spinner.setOnClickListener(v -> {
            country_flags_spinner.performClick();
        });

        // Resending sends the request again with the resend flag. The countdown restarts only when
        // a timer already exists, that is, after a first OTP request succeeded.
        resendOTP.setOnClickListener(v -> {
            logManager.logsForDebugging(TAG, "resendOTP clicked");
            if (AppHelper.getInstance().isInternetOn()) {
                isResendOtp = true;
                requestOtp();
                if (callOTPtimer != null) {
                    cancelOTPTimer();
                    startCallTimer();
                }
            } else {
                AppHelper.getInstance().showAlertDialog(this, getString(R.string.no_internet_connection));
            }
        });

        // Closing by the button restores the saved calling code directly as well; the dismiss
        // listener then writes the same value again.
        ll_close.setOnClickListener(v -> {
            dialog.dismiss();
            AppSharedPrefs.getInstance().setCallingCode(prev_code);
        });

        // Runs last, because it attaches listeners to the views bound above.
        updateCountryFlagSpinner();
    }

    /**
     * Fills the country spinner and selects the country for the stored calling code, or the
     * device's code without a plus when none is stored. It also wires the checkbox and text
     * listeners that enable the two sheet buttons.
     */
    private void updateCountryFlagSpinner() {
        ArrayList<Country> country_list = AppHelper.getInstance().getCountries("countries.json");
        String code = AppSharedPrefs.getInstance().getCallingCode();
        if (code == null || code.equalsIgnoreCase("")) {
            code = AppHelper.getInstance().getCountryCodeWithoutPlus();
        }
        countryCode = code;
        Log.i(TAG, "set country_calling_code : " + code);

        // The name map is keyed with a leading plus, so "91" is looked up as "+91".
        String name = AppHelper.getInstance().getCountryNamebycode.get("+" + code);
        Log.i(TAG, "set country name : " + name);

        CountryFlagsAdapter customAdapter = new CountryFlagsAdapter(this, R.layout.country_spinner_row, country_list);
        country_flags_spinner.setAdapter(customAdapter);

        // Every country whose name matches is selected in turn, so with duplicate names the last
        // match wins. Each match writes the calling code back to the preferences.
        for (int i = 0; i < country_list.size(); i++) {
            if (country_list.get(i).getCountry_name().equalsIgnoreCase(name)) {
                country_flags_spinner.setSelection(i);
                Log.i(TAG, "set country name : " + country_list.get(i).getCountry_name());
                AppSharedPrefs.getInstance().setCallingCode(countryCode);
            }
        }

        logManager.logsForDebugging("Selected Code", " : " + name);
        // Both the starting code and the restore code are captured here for this sheet instance.
        if (code != null) {
            finalCode = code;
            prev_code = code;
        }
        country_flags_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

                AppHelper.getInstance().hideSoftKeyboard(RechargeActivity.this);

                // the first callback comes from the initial selection and is not a user choice
                check = check + 1;
                if (check > 1) {
                    textView_country_code.setText(country_list.get(position).getCountry_code());
                    countryCode = country_list.get(position).getCountry_code();
                    calling_code = countryCode;
                    AppSharedPrefs.getInstance().setCallingCode(countryCode);
                }
                String country_name;
                // Before any user choice countryCode equals finalCode, so the starting code is
                // used. After a choice, the newly selected code is looked up instead.
                if (!countryCode.equalsIgnoreCase(finalCode)) {
                    country_name = AppHelper.getInstance().getCountryNamebycode.get(countryCode);
                } else {
                    country_name = AppHelper.getInstance().getCountryNamebycode.get(finalCode);
                }
                Log.i(TAG, "set country name : " + countryCode);
                // Selects the row whose name matches again. When the name is already selected,
                // this does not trigger a further callback.
                if ((countryCode != null) && (!countryCode.isEmpty())) {
                    for (int m = 0; m < country_list.size(); m++) {
                        if (country_list.get(m).getCountry_name().equalsIgnoreCase(country_name)) {
                            country_flags_spinner.setSelection(m);
                        }
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The verify-OTP button is enabled at 4 or more characters, but only while the OTP T&C box
        // is checked. Unchecking the box disables it through the checkbox listener.
        edittext_otp.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (cb_tncotp.isChecked()) {
                    if (s.toString().length() >= 4) {
                        enableVerifyOTPbtn();
                    } else {
                        disableVerifyOTPbtn();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

        });
        // Checking the login T&C box enables the request button for any non-empty number. Typing
        // only enables it once the number has more than 6 characters.
        cb_tnclogin.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if ((user_registered_no.getText() != null) && !(user_registered_no.getText().toString().isEmpty())) {
                    enableVerifybtn();
                } else {
                    disableVerifybtn();
                }
            } else {
                disableVerifybtn();
            }
        });
        cb_tncotp.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if ((edittext_otp.getText() != null) && (edittext_otp.getText().toString().length() >= 4)) {
                    enableVerifyOTPbtn();
                } else {
                    disableVerifyOTPbtn();
                }
            } else {
                disableVerifyOTPbtn();
            }
        });
        user_registered_no.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // msisdn is recomputed through AppHelper.removeZero on every edit, so requestOtp
                // always sends the latest text.
                msisdn = AppHelper.removeZero(user_registered_no.getText().toString());
                if (cb_tnclogin.isChecked()) {
                    // For example, "9876543" (7 characters) enables the button, and "987654" (6
                    // characters) disables it.
                    if ((s.toString().length() > 6)) {
                        enableVerifybtn();
                    } else {
                        disableVerifybtn();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    /**
     * The button is shown as disabled by dimming it to 0.65 alpha and removing its click listener,
     * not by setEnabled.
     */
    private void disableVerifybtn() {
        button_request_OTP.setAlpha((float) 0.65);
        button_request_OTP.setOnClickListener(null);
    }

    private void enableVerifybtn() {
        button_request_OTP.setAlpha(1);
        button_request_OTP.setOnClickListener(v -> {
            hideKeyboard();
            String otpVendor = AppSharedPrefs.getInstance().getOtpVendor();
            // The OTP is requested only for a number without a leading plus and only when an OTP
            // vendor is stored in the preferences; otherwise the tap does nothing after hiding the
            // keyboard.
            if (isNumberValid() && (otpVendor != null) && !otpVendor.isEmpty()) {
                if (AppHelper.getInstance().isInternetOn()) {
                    isResendOtp = false;
                    requestOtp();
                } else
                    AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getString(R.string.no_internet_connection));
            }
        });
    }

    private void disableVerifyOTPbtn() {
        button_verify_OTP.setAlpha((float) 0.65);
        button_verify_OTP.setOnClickListener(null);
    }

    /**
     * The tap shows a blocking progress dialog before the length check in verifyOtpWithServer, and
     * that method dismisses it again when the check fails.
     */
    private void enableVerifyOTPbtn() {
        button_verify_OTP.setAlpha(1);
        button_verify_OTP.setOnClickListener(v -> {
            showLoginProgressDialog();
            verifyOtpWithServer();
        });
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(user_registered_no.getWindowToken(), 0);
    }

    /**
     * The only rule that can fail is a number starting with "+", which shows an alert asking for
     * the number without it.
     */
    private boolean isNumberValid() {
        String msisdn = user_registered_no.getText().toString();
        String country_code = AppSharedPrefs.getInstance().getCallingCode();
        if (country_code.contains("+"))
            country_code.replace("+", "");
        if (msisdn.startsWith("+")) {
            AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getString(R.string.number_invalid_plus));
            return false;
        }
        return true;
    }

    /**
     * Saves the typed number and the number with the country code to the preferences, then sends
     * the base64 number, calling code, device info, OTP vendor and resend flag.
     */
    private void requestOtp() {
        if (AppHelper.getInstance().isInternetOn()) {
            showProgressDialog();
            JsonObject requestOTPdata = new JsonObject();
            AppSharedPrefs.getInstance().setUserMsisdn(msisdn);
            AppSharedPrefs.getInstance().setMsisdnwithcountrycode();
            String base64msisdn = AppHelper.getInstance().convertStringtoBase64(msisdn);
            requestOTPdata.addProperty("msisdn", base64msisdn);
            requestOTPdata.addProperty("cc_code", AppSharedPrefs.getInstance().getCallingCode());
            requestOTPdata.addProperty("device_name", AppHelper.getInstance().getDeviceInfo());
            requestOTPdata.addProperty("otpVendor", AppSharedPrefs.getInstance().getOtpVendor());
            requestOTPdata.addProperty("resendOtp", isResendOtp);
            hitRequestOtpApi(requestOTPdata);
        } else {
            if (!isFinishing()) {
                Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * On "success" it stores the decoded normalized number and the vendor, then switches the sheet
     * to OTP entry. Any other status, including a missing one, shows the server's reason or a
     * generic error and reports the failure.
     */
    private void hitRequestOtpApi(JsonObject requestOTPdata) {
        Call<JsonObject> call = ApiClient.getClient().create(ApiInterface.class).getOtp(requestOTPdata);
        logManager.logsForDebugging(TAG, "getOTPApi: - Request " + requestOTPdata.toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismiss();
                logManager.logsForDebugging(TAG, "getOTPApi: - Response Code" + response.code());
                JsonObject responseObj = response.body();
                if (responseObj != null) {
                    logManager.logsForDebugging(TAG, "getOTPApi: - Response " + String.valueOf(response.body()));
                    String status = responseObj.has("status") ? responseObj.get("status").getAsString() : "";
                    if (status.equalsIgnoreCase("success")) {
                        // requestOTPSuccessful shows this stored value in its subtitle, and
                        // accountInit sends it as the msisdn, so it must be saved before those
                        // run.
                        if (responseObj.has("normalizedNum")) {
                            String normalizedNumMsg = responseObj.get("normalizedNum").getAsString();
                            String normalisedNumDecoded = AppHelper.getInstance().convertUTF8ToString(normalizedNumMsg);
                            AppSharedPrefs.getInstance().setNormalizedNum(normalisedNumDecoded);
                        }
                        if (responseObj.has("otpVendor")) {
                            String otpVendor = responseObj.get("otpVendor").getAsString();
                            AppSharedPrefs.getInstance().setOtpVendor(otpVendor);
                        }

                        mFirebaseAnalytics.logEvent("Request_OTP_Success", null);
                        Branch.getInstance().userCompletedAction("Request_OTP_Success");
                        requestOTPSuccessful();
                    } else {
                        String msg = getString(R.string.error_generic);
                        if (responseObj.has("reason")) {
                            msg = responseObj.get("reason").getAsString();
                        }
                        AppHelper.getInstance().showAlertDialog(RechargeActivity.this, msg);
                        mFirebaseAnalytics.logEvent("Request_OTP_Failed", null);
                        Branch.getInstance().userCompletedAction("Request_OTP_Failed::" + msg);

                        appEventAnalytics.apiFailure("getOtp: ", msg);
                        tPartyAnalytics.apiFailure("getOtp: ", msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                mFirebaseAnalytics.logEvent("Request_OTP_Failed", null);

                appEventAnalytics.apiFailure("getOtp: ", t.getMessage());
                tPartyAnalytics.apiFailure("getOtp: ", t.getMessage());

                dismiss();

                // The failure event carries the base64 form of the number along with the error
                // message.
                Branch.getInstance().userCompletedAction("Request_OTP_Failed::onFailure()-" + t.getMessage() + "-" +
                        AppHelper.getInstance().convertStringtoBase64(msisdn));
                AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getString(R.string.error_generic));
            }
        });
    }

    /**
     * Builds a progress dialog with no title and a transparent background that cannot be cancelled
     * by touch or Back, so the user waits for accountInit.
     */
    private void showLoginProgressDialog() {
        login_progressDialog = new ProgressDialog(RechargeActivity.this, R.style.CustomDialogStyle);
        login_progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        login_progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        login_progressDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        login_progressDialog.setCanceledOnTouchOutside(false);
        login_progressDialog.setCancelable(false);
        if (!isFinishing()) {
            login_progressDialog.show();
        }
    }

    public void dismissLoginProgressDialog() {
        if ((login_progressDialog != null) && (login_progressDialog.isShowing())) {
            login_progressDialog.dismiss();
        }
    }

    /**
     * Hides the phone entry, shows the OTP entry and starts the 30 second countdown. The resend
     * link stays hidden until the countdown finishes.
     */
    public void requestOTPSuccessful() {
        hideKeyboard();
        dismissLoginProgressDialog();
        loginLayout.setVisibility(View.GONE);
        otp_code_layout.setVisibility(View.VISIBLE);
        startCallTimer();
        resendOTP.setVisibility(View.GONE);
        uitv_login_bottomsheet_tvsubtitle.setText(getString(R.string.a_verification_codes_has_been_sent, AppSharedPrefs.getInstance().getNormalizedNum()));
        // The highlight starts at fixed offset 58 and covers the length of the normalized number.
        // For example, a 12-character number colors offsets 58 to 70, so the formatted string must
        // place the number exactly at 58.
        final int charEnd = AppSharedPrefs.getInstance().getNormalizedNum().length() + 58;
        final SpannableString ss = new SpannableString(uitv_login_bottomsheet_tvsubtitle.getText());
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 58, charEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        uitv_login_bottomsheet_tvsubtitle.setText(ss);
        // The "not received" link resends with the resend flag but does not restart the countdown.
        not_recieve_layout.setOnClickListener(v -> {
            logManager.logsForDebugging(TAG, "Not Recieve Verified clicked");
            if (AppHelper.getInstance().isInternetOn()) {
                isResendOtp = true;
                requestOtp();
            } else {
                AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getString(R.string.no_internet_connection));
            }
        });
    }

    /**
     * The server call needs exactly 4 characters. The button is enabled at 4 or more, so a
     * 5-character entry reaches this check and gets the invalid-OTP alert.
     */
    private void verifyOtpWithServer() {
        Log.i(TAG, "verify otp with server");
        Editable text = edittext_otp.getText();
        String otp = Objects.requireNonNull(text).toString();
        if (otp.length() == 4) {
            verifyOtpCode();
        } else {
            dismissLoginProgressDialog();
            if (!isFinishing()) {
                AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getResources().getString(R.string.invalid_otp));
            }
        }
    }

    public void verifyOtpCode() {
        Log.i(TAG, "verify otp code");
        if (AppHelper.getInstance().isInternetOn()) {
            callAccountInitOtp();
        } else {
            if (!isFinishing()) {
                Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the accountInit request: calling code without the plus, base64 normalized number,
     * device, vendor and the entered OTP. For a guest it also adds the pack fields so the same
     * call starts the purchase.
     */
    private void callAccountInitOtp() {
        String country_code = AppSharedPrefs.getInstance().getCallingCode();
        if (country_code.contains("+"))
            country_code = country_code.replace("+", "");
        String userMsisdn = AppSharedPrefs.getInstance().getNormalizedNum();
        String normalizedNumbase64 = AppHelper.getInstance().convertStringtoBase64(userMsisdn);
        JsonObject activateOTPdata = new JsonObject();
        activateOTPdata.addProperty("msisdn", normalizedNumbase64);
        activateOTPdata.addProperty("calling_code", country_code);
        activateOTPdata.addProperty("device_name", AppHelper.getInstance().getDeviceInfo());
        activateOTPdata.addProperty("otpVendor", AppSharedPrefs.getInstance().getOtpVendor());
        activateOTPdata.addProperty("otp", edittext_otp.getText().toString());

        // For a guest, currentPack must be set, which openBottomSheet does; the getter calls would
        // throw on null.
        if (AppHelper.getInstance().getUserState() == AppHelper.User_State.GUEST) {
            activateOTPdata.addProperty("msisdn", normalizedNumbase64);
            activateOTPdata.addProperty("cc_code", AppSharedPrefs.getInstance().getCountryCode());
            activateOTPdata.addProperty("pack_id", currentPack.getPack_id());
            activateOTPdata.addProperty("payment_type", paymentType);
            activateOTPdata.addProperty("pack_type", currentPack.getPackType());
            activateOTPdata.addProperty("inappid", currentPack.getIn_app_product_id());
            activateOTPdata.addProperty("userid", AppSharedPrefs.getInstance().getUserId());
        }

        hitAccountInitOtpApi(activateOTPdata);
    }

    private void hitAccountInitOtpApi(JsonObject activateOTPdata) {
        Call<JsonObject> call = ApiClient.getClient().create(ApiInterface.class).accountInit(activateOTPdata);
        // the OTP is kept out of the log
        JsonObject loggedRequest = activateOTPdata.deepCopy();
        loggedRequest.remove("otp");
        logManager.logsForDebugging(TAG, "accountInitApi: - Request " + loggedRequest.toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Any exception while parsing the response closes the login progress dialog and
                // shows a generic error.
                try {
                    dismissLoginProgressDialog();
                    // A non-2xx response skips all parsing and shows a generic error.
                    if (response.isSuccessful()) {
                        logManager.logsForDebugging(TAG, "accountInitApi: - Response Code" + response.code());
                        JsonObject responseObj = response.body();
                        if (responseObj != null) {
                            logManager.logsForDebugging(TAG, "accountInitApi: - Response " + response.body().toString());
                            // The returned user id replaces the stored one before the pack
                            // purchase continues.
                            if (responseObj.has("userId")) {
                                String userId = responseObj.get("userId").getAsString();
                                if (userId != null) {
                                    AppSharedPrefs.getInstance().setUserId(userId);
                                }
                            }
                            if (responseObj.has("appData")) {
                                JsonObject appdata = responseObj.getAsJsonObject("appData");
                                if (appdata != null) {
                                    // Voices, ambiences and emoticons are appended one by one to
                                    // the shared JustForLaughsData store.
                                    if (appdata.has("calloVoices")) {
                                        JsonArray array = appdata.get("calloVoices").getAsJsonArray();
                                        for (int k = 0; k < array.size(); k++) {
                                            gson = new Gson();
                                            Voices voices = gson.fromJson(array.get(k).toString(), Voices.class);
                                            justForLaughsData.setVoices(voices);
                                        }
                                    }
                                    if (appdata.has("calloAmbiences")) {
                                        JsonArray array = appdata.get("calloAmbiences").getAsJsonArray();
                                        for (int j = 0; j < array.size(); j++) {
                                            Ambiences ambiences = gson.fromJson(array.get(j).toString(), Ambiences.class);
                                            justForLaughsData.setAmbiences(ambiences);
                                        }
                                    }
                                    if (appdata.has("calloVoiceEmoticons")) {
                                        JsonArray array = appdata.get("calloVoiceEmoticons").getAsJsonArray();
                                        for (int k = 0; k < array.size(); k++) {
                                            Emoticon emoticon = gson.fromJson(array.get(k).toString(), Emoticon.class);
                                            justForLaughsData.setEmoticon(emoticon);
                                        }
                                    }
                                    // The nested app configuration is cached. Its recharge-balance
                                    // alert is cached only when showRechargeBalance is present;
                                    // its value is logged but not otherwise used here.
                                    if (appdata.has("app_configurations")) {
                                        JsonObject appConfig = appdata.get("app_configurations").getAsJsonObject();
                                        Appconfigurations appconfigurations = gson.fromJson(appConfig.toString(), Appconfigurations.class);
                                        AppSharedPrefs.getInstance().setAppConfiguration(new Gson().toJson(appconfigurations));
                                        if (appConfig.has("showRechargeBalance")) {
                                            boolean showRechargeBal = appConfig.get("showRechargeBalance").getAsBoolean();
                                            DebugLogManager.getInstance().logsForDebugging(TAG, "showRechargeBalance::" + showRechargeBal);
                                            if (appdata.has("rechargeBalanceAlert")) {
                                                if (appdata.get("rechargeBalanceAlert") != null) {
                                                    JsonObject rechargeBalanceAlert = appdata.get("rechargeBalanceAlert").getAsJsonObject();

                                                    if (rechargeBalanceAlert != null) {
                                                        RechargeBalanceAlert rechargeBalanceAlertData = gson.fromJson(rechargeBalanceAlert.toString(), RechargeBalanceAlert.class);
                                                        AppSharedPrefs.getInstance().setRechargeAlert(new Gson().toJson(rechargeBalanceAlertData));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (appdata.has("refer_app_messages")) {
                                        JsonObject refer_app_messages = appdata.get("refer_app_messages").getAsJsonObject();
                                        ReferAppMessages referAppMessages = gson.fromJson(refer_app_messages.toString(), ReferAppMessages.class);
                                        AppSharedPrefs.getInstance().setReferAppMessages(new Gson().toJson(referAppMessages));
                                    }
                                }
                            }
                            // The top-level app_configurations block is cached too, and its flags
                            // decide about the impulse pack, the recharge-balance screen, the free
                            // trial and the gateway URLs.
                            if (responseObj.has("app_configurations")) {
                                JsonObject appConfig = responseObj.get("app_configurations").getAsJsonObject();
                                Appconfigurations appconfigurations = gson.fromJson(appConfig.toString(), Appconfigurations.class);
                                AppSharedPrefs.getInstance().setAppConfiguration(new Gson().toJson(appconfigurations));

                                // The impulse pack is cached only when no recharge-balance
                                // fragment is visible and the flag is true, and only the first
                                // array element is kept.
                                if ((rechargeBalanceFragment == null || !rechargeBalanceFragment.isVisible()) && appConfig.has("showImpulseBuy") && appConfig.get("showImpulseBuy").getAsBoolean()) {
                                    if (responseObj.has("impulsePack") && responseObj.get("impulsePack") != null) {
                                        JsonArray impulsePackArray = responseObj.get("impulsePack").getAsJsonArray();
                                        if (impulsePackArray.size() > 0) {
                                            JsonObject impulsePackObj = impulsePackArray.get(0).getAsJsonObject();
                                            logManager.logsForDebugging(TAG, "impulsePackObj: - Response " + impulsePackObj.toString());
                                            Packs impulsePack = gson.fromJson(impulsePackObj.toString(), Packs.class);
                                            AppSharedPrefs.getInstance().setImpulsePack(new Gson().toJson(impulsePack));
                                        }
                                    }
                                }

                                // The recharge-balance screen opens only when the flag is true and
                                // no such fragment is visible already.
                                if (appConfig.has("showRechargeBalance")) {
                                    boolean showRechargeBal = appConfig.get("showRechargeBalance").getAsBoolean();
                                    DebugLogManager.getInstance().logsForDebugging(TAG, "showRechargeBalance::" + showRechargeBal);
                                    if ((rechargeBalanceFragment == null || !rechargeBalanceFragment.isVisible())) {
                                        if (showRechargeBal) {
                                            openRechargeBalanceScreen();
                                        }
                                    }
                                }

                                // Only the first free-trial element is cached, and only when the
                                // flag is true and the array is non-empty.
                                if (appConfig.has("showFreeTrial") && appConfig.get("showFreeTrial").getAsBoolean()) {
                                    if (responseObj.has("freeTrial") && responseObj.get("freeTrial") != null) {
                                        JsonArray freeTrailArray = responseObj.get("freeTrial").getAsJsonArray();
                                        if (freeTrailArray.size() > 0) {
                                            JsonObject freeTrialObj = freeTrailArray.get(0).getAsJsonObject();
                                            Packs freeTrialPack = gson.fromJson(freeTrialObj.toString(), Packs.class);
                                            AppSharedPrefs.getInstance().setFreeTrialPack(new Gson().toJson(freeTrialPack));
                                        }
                                    }
                                }
                                // Each URL or title is stored only when present and non-empty, so
                                // an empty value in the response keeps the earlier stored value.
                                if (appConfig.has("cashfreeURL") && appConfig.get("cashfreeURL").getAsString() != null && !appConfig.get("cashfreeURL").getAsString().isEmpty()) {
                                    AppSharedPrefs.getInstance().setCashfreeUrl(appConfig.get("cashfreeURL").getAsString());
                                }
                                if (appConfig.has("commonPaymentGateway") && appConfig.get("commonPaymentGateway").getAsString() != null && !appConfig.get("commonPaymentGateway").getAsString().isEmpty()) {
                                    AppSharedPrefs.getInstance().setcommonPaymentGateway(appConfig.get("commonPaymentGateway").getAsString());
                                }
                                if (appConfig.has("trendingURL") && appConfig.get("trendingURL").getAsString() != null && !appConfig.get("trendingURL").getAsString().isEmpty()) {
                                    AppSharedPrefs.getInstance().setTrendingUrl(appConfig.get("trendingURL").getAsString());
                                }
                                if (appConfig.has("trendingtitle") && appConfig.get("trendingtitle").getAsString() != null && !appConfig.get("trendingtitle").getAsString().isEmpty()) {
                                    AppSharedPrefs.getInstance().setTrendingTitle(appConfig.get("trendingtitle").getAsString());
                                }
                            }
                            // A missing status counts as failure. Only "success" registers the
                            // user and continues to the purchase through loginSuccessful.
                            String status = responseObj.has("status") ? responseObj.get("status").getAsString() : "";
                            if (status.equalsIgnoreCase("success")) {
                                mFirebaseAnalytics.logEvent("Verify_OTP_Success", null);
                                AppHelper.getInstance().setUserState(AppHelper.User_State.REGISTERED);
                                new UserAccountConfiguration(RechargeActivity.this).registerUser();
                                loginSuccessful(responseObj);
                                Branch.getInstance().userCompletedAction("Verify_OTP_Success::" + AppHelper.getInstance().convertStringtoBase64(msisdn));
                            } else {
                                mFirebaseAnalytics.logEvent("Verify_OTP_Failed", null);
                                if (responseObj.has("reason")) {
                                    String msg = responseObj.get("reason").getAsString();
                                    AppHelper.getInstance().showAlertDialog(RechargeActivity.this, msg);
                                    Branch.getInstance().userCompletedAction("Verify_OTP_Failed::message-" + msg);
                                } else {
                                    Branch.getInstance().userCompletedAction("Verify_OTP_Failed");
                                    AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getString(R.string.error_generic));
                                }
                            }
                        }
                    } else {
                        mFirebaseAnalytics.logEvent("Verify_OTP_Failed", null);
                        Branch.getInstance().userCompletedAction("Verify_OTP_Failed");
                        AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getString(R.string.error_generic));
                    }
                } catch (Exception e) {
                    dismissLoginProgressDialog();
                    e.printStackTrace();
                    AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getString(R.string.error_generic));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissLoginProgressDialog();

                logManager.logsForDebugging(TAG, "onFailure()::");

                mFirebaseAnalytics.logEvent("Verify_OTP_Failed", null);
                appEventAnalytics.apiFailure("accountInit : ", t.getMessage());
                tPartyAnalytics.apiFailure("accountInit : ", t.getMessage());
                Branch.getInstance().userCompletedAction("Verify_OTP_Failedmessage::" + t.getMessage());
                AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getString(R.string.error_generic));
            }
        });
    }

    /**
     * Closes the login sheet, marks the user registered, stores the number and then runs the
     * purchase routing on the accountInit response.
     */
    public void loginSuccessful(JsonObject responseObjOTP) {
        dismissLoginProgressDialog();
        logManager.logsForDebugging(TAG, "login Successful :::" + msisdn);
        // Read before the sheet is dismissed, because the dismiss listener writes prev_code back
        // and would otherwise restore the code saved when the sheet opened.
        prev_code = AppSharedPrefs.getInstance().getCallingCode();
        if (dialog != null && (dialog.isShowing())) {
            dialog.dismiss();
            dialog.cancel();
        }
        AppHelper.getInstance().setUserState(AppHelper.User_State.REGISTERED);
        AppSharedPrefs.getInstance().setUserMsisdn(msisdn);
        new UserAccountConfiguration(RechargeActivity.this).registerUser();
        AppHelper.isLoginLater = true;
        // The accountInit response is expected to carry the status, transactionId and payment_type
        // that the routing needs.
        onTransactionResponse(responseObjOTP);
    }

    /**
     * Routes a response that holds a transaction: googlepay starts billing for currentPack, gopay
     * shows the confirmation, and otherwise Cashfree runs when countryCode is "91". A missing
     * transaction id gives a generic error, "failed" shows the reason and "remove" shows the
     * device-removal dialog.
     */
    public void onTransactionResponse(JsonObject responseObj) {
        logManager.logsForDebugging(TAG, "accountinitapi: - response " + responseObj.toString());
        String status = responseObj.get("status").getAsString();
        if (status.equalsIgnoreCase("success")) {
            if (responseObj.has("payment_type")) {
                paymentType = responseObj.get("payment_type").getAsString();
            }
            if (responseObj.has("isRedirect")) {
                responseObj.get("isRedirect").getAsBoolean();
                if (responseObj.has("redirectUrl")) {
                    responseObj.get("redirectUrl").getAsString();
                }
            }

            // A non-empty gateway URL in the response is saved for openCommonPaymentGateway.
            if (responseObj.has("commonPaymentGateway") && responseObj.get("commonPaymentGateway").getAsString() != null && !responseObj.get("commonPaymentGateway").getAsString().isEmpty()) {
                AppSharedPrefs.getInstance().setcommonPaymentGateway(responseObj.get("commonPaymentGateway").getAsString());
            }

            if (responseObj.has("transactionId")) {
                transactionId = responseObj.get("transactionId").getAsString();
                logManager.logsForDebugging(TAG, "accountinitapi: - transactionId " + transactionId);
            }

            if (transactionId != null && !transactionId.isEmpty()) {
                if (paymentType.equalsIgnoreCase("googlepay")) {
                    if (currentPack != null) {
                        billingClientManager.querySkuDetails(currentPack, transactionId);
                    } else {
                        AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getString(R.string.error_generic));
                    }
                } else if (paymentType.equalsIgnoreCase("gopay")) {
                    // The progress bar is shown even when the confirmation step is skipped because
                    // the response was already handled.
                    showProgressDialog();
                    if (!isTxnResponseRcvd)   //if onGoPayTransactionResponse is not called already
                        onGopayTransactionResponse(transactionId);
                } else if (countryCode.equalsIgnoreCase("91")) {
                    if (AppHelper.getInstance().isInternetOn()) {
                        openCashFreeWebView();
                    } else {
                        AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getString(R.string.no_internet_connection));
                    }
                }
            } else {
                dismiss();
                AppHelper.getInstance().showAlertDialog(RechargeActivity.this, getString(R.string.error_generic));
            }
        } else if (status.equalsIgnoreCase("failed")) {
            if (responseObj.has("reason")) {
                String reason = responseObj.get("reason").getAsString();
                if ((reason != null) && (!reason.isEmpty())) {
                    AppHelper.getInstance().showAlertDialog(RechargeActivity.this, reason);
                }
            }
        } else if (status.equalsIgnoreCase("remove")) {
            AppHelper.getInstance().showRemoveDeviceDialog(getString(R.string.device_remove),
                    RechargeActivity.this);
        }
    }

    /**
     * currentPack is set first because onGopayTransactionResponse calls a setter on it and would
     * throw on null.
     */
    public void startGopayPayment(Packs pack) {
        currentPack = pack;
        callRequestTransactionId(pack, "gopay");
    }

    /**
     * Marks the pack for GoPay and shows the confirmation unless one is already showing, so
     * repeated calls for the same response open only one dialog.
     */
    public void onGopayTransactionResponse(String txnid) {
        isTxnResponseRcvd = true;   //to check if we have received the response
        logManager.logsForDebugging(TAG, "onGopayTransactionResponse():txnid=" + txnid);
        currentPack.setPaymentOption("gopay");
        if (gopayAlert == null || !gopayAlert.isShowing())
            showGoPayConfirmationAlert(txnid);

    }

    /**
     * The dialog cannot be cancelled by Back or touch. OK opens the payment gateway, and Cancel
     * only hides the progress bar.
     */
    private void showGoPayConfirmationAlert(String txnid) {
        if (!isFinishing()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage("You will need GoJek app for payment.\nIf you do not have it please install before initiating the transaction.");
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton(getString(R.string.ok),
                    (dialog, which) -> {
                        dialog.cancel();
                        openCommonPaymentGateway(txnid);
                    });
            alertBuilder.setNegativeButton(getString(R.string.cancel),
                    (click, which) -> {
                        dismiss();
                        click.cancel();
                    });
            gopayAlert = alertBuilder.create();
            gopayAlert.show();
        }
    }

    /**
     * Builds the gateway URL with the transaction id, status=true and the device id, then starts
     * GoPayWebActivity with it. A missing, empty or literal "null" URL in the preferences falls
     * back to a built-in default.
     */
    public void openCommonPaymentGateway(String txnId) {
        String url = AppSharedPrefs.getInstance().getcommonPaymentGateway();
        if (url == null || url.isEmpty() || url.equalsIgnoreCase("null"))
            url = "https://billing-portal.example/paymentGateway/commonPage.php";
        logManager.logsForDebugging(TAG, "url:" + url);
        // For example, transaction id "T1" gives the gateway URL followed by
        // "?txn_id=T1&status=true&device_id=" and the device id.
        String redirectUrl = url + "?txn_id=" + txnId + "&status=true&device_id=" + AppHelper.getInstance().getDeviceId();
        try {
            WebSettings webSettings = ui_wvgopay.getSettings();
            if (!redirectUrl.isEmpty())
                ui_wvgopay.loadUrl(redirectUrl + "?msisdn=" + msisdn);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setDomStorageEnabled(true);

            // Set before the launch; onResume sets it back to false when the user returns.
            refreshList = true;
            Intent intent = new Intent(RechargeActivity.this, GoPayWebActivity.class);
            intent.putExtra("redirecturl", redirectUrl);
            startActivity(intent);
        } catch (Exception e) {
            refreshList = false;
            dismiss();
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppHelper.getInstance().setPreviousGoPayUrl("");
        dismiss();
    }

    /**
     * Counts down 30 seconds in 1 second ticks. For example, 25400 ms left shows " (00:25)" and
     * 7200 ms shows " (00:07)"; when it finishes the resend link appears.
     */
    private void startCallTimer() {
        callOTPtimer = new CountDownTimer(30000, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                if (seconds >= 10) {
                    tv_title_timer.setText(" (00:" + seconds + ")");
                } else {
                    tv_title_timer.setText(" (00:0" + seconds + ")");
                }
            }

            @Override
            public void onFinish() {
                showResendView();
            }
        };
        this.callOTPtimer.start();
    }

    /**
     * Safe to call before any timer exists; onDestroy and the resend action both use it.
     */
    private void cancelOTPTimer() {
        if (callOTPtimer != null) {
            callOTPtimer.cancel();
        }
    }

    /**
     * Swaps the countdown label for the resend link. Nothing in the sheet code shown makes the
     * label visible again afterwards.
     */
    private void showResendView() {
        resendOTP.setVisibility(View.VISIBLE);
        tv_title_timer.setVisibility(View.GONE);
    }
}
