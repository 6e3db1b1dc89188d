/*
 * Runs the intro screen, where the user agrees to the terms and taps continue to enter the app.
 * Continue logs analytics, shows a dotted progress bar and checks runtime permissions. Once the
 * permissions are granted, contacts are read in the background. With no stored user id, the
 * app-init API is called, and its response is saved into shared prefs and the data singleton. Then
 * openNormalUserFlow picks Login or Home from the user state and finishes this screen; the
 * isContinueClicked flag stops it from moving on unless continue is the latest action.
 */
package com.apps.just4laughs.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;

import com.apps.just4laughs.R;
import com.apps.just4laughs.database.JustForLaughsData;
import com.apps.just4laughs.events.AppEventAnalytics;
import com.apps.just4laughs.events.TPartyAnalytics;
import com.apps.just4laughs.helper.ContactManager;
import com.apps.just4laughs.helper.UserAccountConfiguration;
import com.apps.just4laughs.models.Ambiences;
import com.apps.just4laughs.models.Appconfigurations;
import com.apps.just4laughs.models.Emoticon;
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
import com.apps.just4laughs.utils.RuntimePermissionsHelper;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.branch.referral.Branch;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IntroActivity extends AppCompatActivity {
    private final String TAG = "IntroActivity::";
    /**
     * Set in onCreate, so getInstance returns null until the first onCreate has run and afterwards
     * returns the most recently created activity.
     */
    private static IntroActivity instance;
    private AppCompatButton ui_btncontinue;
    private AppCompatCheckBox ui_cbtnc;
    public Snackbar snackBar;
    private ProgressDialogCustom progressDialogCustom;
    private AppEventAnalytics appEventAnalytics;
    private TPartyAnalytics tPartyAnalytics;
    private JustForLaughsData justForLaughsData;
    private FrameLayout uiFl_dottedpb;
    private DebugLogManager logManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set true by a continue tap and reset to false when the terms box is unchecked;
     * openNormalUserFlow does nothing while it is false, so an API response that arrives after an
     * uncheck does not move to the next screen.
     */
    private boolean isContinueClicked = false;


    /**
     * Matched in onRequestPermissionsResult to recognise the result of the request made in
     * checkForAllPermission.
     */
    private static final int PERMISSION_REQUEST_CODE = 223;
    /**
     * Passed to startActivityForResult when the snackbar action opens this app's system settings
     * page.
     */
    private static final int CODE_SETTINGS_PERMISSION = 332;
    /**
     * Each entry is checked on its own, and only the ones not yet granted are requested.
     */
    private static final String[] PERMISSIONS_ALL = RuntimePermissionsHelper.STR_ARRAY_ALL_NEEDED_PERMISSIONS;

    private void setInstance(IntroActivity instance) {
        IntroActivity.instance = instance;
    }

    public static IntroActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the continue button, the terms checkbox and the frame layout
        // that uiInitialize looks up.
        setContentView(R.layout.activity_intro_new);
        logManager = DebugLogManager.getInstance();
        //register current activity
        MyAppContext.setInstance("IntroActivity", this);
        //save reference of current activity
        setInstance(this);
        justForLaughsData = JustForLaughsData.instance();
        appEventAnalytics = AppEventAnalytics.getInstance();
        tPartyAnalytics = TPartyAnalytics.getInstance();
        // Get the Analytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyAppContext.getInstance());
        // Counts an intro screen opening in analytics each time the activity is created, including
        // recreation after a configuration change.
        mFirebaseAnalytics.logEvent("Intro_Screen_Opened", null);

        uiInitialize();
        // Branch request metadata only accepts strings, so the isSAuser flag is converted with
        // String.valueOf before the intro-opened action is recorded.
        Branch.getInstance().setRequestMetadata("isSAuser", String.valueOf(AppHelper.getInstance().isSAuser));
        Branch.getInstance().userCompletedAction("Intro_Screen_Opened");

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The dotted progress bar is still showing when this screen starts the next activity, so
        // it is hidden once the activity is no longer visible.
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private void uiInitialize() {
        ui_btncontinue = findViewById(R.id.activity_intro_continue);
        ui_cbtnc = findViewById(R.id.activity_intro_cb_tnc);
        uiFl_dottedpb = findViewById(R.id.activity_introFrame_layout);

        // Lets links embedded in the checkbox text respond to taps instead of only toggling the
        // box.
        ui_cbtnc.setMovementMethod(LinkMovementMethod.getInstance());
        // Continue starts enabled before the box is touched; only an uncheck disables it, and a
        // later check turns it back on.
        enableContinue();
        setClickListeners();

    }

    /**
     * Dims the button to 40% opacity and removes its listener, so taps do nothing until
     * enableContinue installs a new listener.
     */
    private void disableContinue() {
        isContinueClicked = false;
        ui_btncontinue.setAlpha(0.4f);
        ui_btncontinue.setOnClickListener(null);
    }

    private void enableContinue() {
        ui_btncontinue.setAlpha(1f);
        // The flag is set before the permission check because every path that follows ends in
        // openNormalUserFlow, which returns without acting while the flag is false.
        ui_btncontinue.setOnClickListener(view -> {
            mFirebaseAnalytics.logEvent("Intro_Continue_Clicked", null);
            Branch.getInstance().userCompletedAction("Intro_Continue_Clicked");
            isContinueClicked = true;
            showProgressDialog();
            checkForAllPermission();
        });
    }

    public void showProgressDialog() {
        AppHelper.getInstance().showDottedProgressBar(uiFl_dottedpb, this);
    }

    public void dismissProgressDialog() {
        AppHelper.getInstance().dismissDottedProgressBar(uiFl_dottedpb);

    }

    private void setClickListeners() {
        // Runs on every state change, whether from a tap or from a programmatic change, and logs
        // the matching analytics event before toggling the button.
        ui_cbtnc.setOnCheckedChangeListener((button, state) -> {
            if (state) {
                mFirebaseAnalytics.logEvent("Intro_TnC_Agree_Checked", null);
                Branch.getInstance().userCompletedAction("Intro_TnC_Agree_Checked");
                enableContinue();
            } else {
                mFirebaseAnalytics.logEvent("Intro_TnC_Agree_Unchecked", null);
                Branch.getInstance().userCompletedAction("Intro_TnC_Agree_Unchecked");
                disableContinue();
            }
        });
    }

    /**
     * Builds a request such as {"mcc": ..., "mnc": ..., "calling_code": ...}, taking the mobile
     * codes from AppHelper's primary SIM values and the calling code from shared prefs.
     */
    private void callAppFlow() {
        JsonObject appflowRequest = new JsonObject();
        appflowRequest.addProperty("mcc", AppHelper.getInstance().getPrimaryMcc());
        appflowRequest.addProperty("mnc", AppHelper.getInstance().getPrimaryMnc());
        appflowRequest.addProperty("calling_code", AppSharedPrefs.getInstance().getCountryCode());
        hitAppFlowApi(appflowRequest);
    }

    private void hitAppFlowApi(JsonObject object) {
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<JsonObject> call = apiInterface.appInit(object);

        logManager.logsForDebugging(TAG, "appFlowApi: - Request " + object.toString());
        // Sends the request asynchronously; on Android, Retrofit delivers both callbacks on the
        // main thread, so the view and dialog calls inside them run on the UI thread.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                logManager.logsForDebugging(TAG, "appFlowApi: - Response Code" + response.code());
                // Retrofit returns a null body for non-2xx responses, and such responses go to the
                // final else branch.
                JsonObject responseBody = response.body();

                if (responseBody != null) {
                    logManager.logsForDebugging(TAG, "appFlowApi: - Response " + response.body().toString());

                    // A missing status becomes an empty string, which fails the success comparison
                    // and takes the failure branch.
                    String status = responseBody.has("status") ? responseBody.get("status").getAsString() : "";

                    if (status.equalsIgnoreCase("success")) {


                        if (responseBody.has("msisdn")) {

                            String msisdn = responseBody.get("msisdn").getAsString();

                            if (msisdn != null) {

                                AppSharedPrefs.getInstance().setUserMsisdn(msisdn);
                            }
                        }


                        // Every key under appData is optional; an absent key leaves the earlier
                        // stored value for that setting unchanged.
                        if (responseBody.has("appData")) {
                            JsonObject appData = responseBody.getAsJsonObject("appData");


                            if (appData != null) {


                                if (appData.has("calloVoices")) {
                                    // Each array element is converted to its model on its own and
                                    // handed to the data singleton one at a time; whether the
                                    // setter appends or replaces is decided by JustForLaughsData.
                                    JsonArray jsonElementVoices = appData.get("calloVoices").getAsJsonArray();
                                    for (int i = 0; i < jsonElementVoices.size(); i++) {
                                        JsonElement jsonObject1 = jsonElementVoices.get(i);
                                        Voices voice = new Gson().fromJson(jsonObject1.toString(), Voices.class);
                                        justForLaughsData.setVoices(voice);
                                    }
                                }

                                if (appData.has("giftMinutes")) {
                                    String giftMinutes = appData.get("giftMinutes").getAsString();
                                    AppSharedPrefs.getInstance().setGiftMinutes(giftMinutes);
                                    logManager.logsForDebugging(TAG, "giftMinutes" + "-" + giftMinutes);

                                }

                                if (appData.has("user_message")) {
                                    String user_message = appData.get("user_message").getAsString();
                                    AppSharedPrefs.getInstance().setUserMessage(user_message);
                                    logManager.logsForDebugging(TAG, "user_message" + "-" + user_message);
                                }

                                if (appData.has("calloAmbiences")) {
                                    JsonArray jsonElementAmbience = appData.get("calloAmbiences").getAsJsonArray();
                                    for (int i = 0; i < jsonElementAmbience.size(); i++) {
                                        JsonElement jsonObject1 = jsonElementAmbience.get(i);
                                        Ambiences ambiences = new Gson().fromJson(jsonObject1.toString(), Ambiences.class);
                                        justForLaughsData.setAmbiences(ambiences);
                                    }
                                }

                                if (appData.has("calloVoiceEmoticons")) {
                                    JsonArray jsonElementEmoticons = appData.get("calloVoiceEmoticons").getAsJsonArray();
                                    for (int i = 0; i < jsonElementEmoticons.size(); i++) {
                                        JsonElement jsonObject1 = jsonElementEmoticons.get(i);
                                        Emoticon emoticon = new Gson().fromJson(jsonObject1.toString(), Emoticon.class);
                                        justForLaughsData.setEmoticon(emoticon);
                                    }
                                }

                                if (appData.has("app_configurations")) {
                                    JsonObject AppConfigData = appData.get("app_configurations").getAsJsonObject();
                                    // The round trip through the Appconfigurations model keeps
                                    // only the fields that model maps, so server keys it does not
                                    // declare are not saved to prefs.
                                    Appconfigurations configurations = new Gson().fromJson(AppConfigData.toString(), Appconfigurations.class);
                                    AppSharedPrefs.getInstance().setAppConfiguration(new Gson().toJson(configurations));

                                    // The recharge alert is stored whenever the config contains
                                    // showRechargeBalance, whether its value is true or false; the
                                    // flag value itself is only logged here.
                                    if (AppConfigData.has("showRechargeBalance")) {
                                        boolean showRechargeAlert = AppConfigData.get("showRechargeBalance").getAsBoolean();
                                       DebugLogManager.getInstance().logsForDebugging(TAG,"showRechargeBalance::"+showRechargeAlert);

                                        if (appData.has("rechargeBalanceAlert")&&appData.get("rechargeBalanceAlert")!=null) {

                                            JsonObject rechargeAlert = appData.get("rechargeBalanceAlert").getAsJsonObject();
                                            if (rechargeAlert != null) {
                                                RechargeBalanceAlert rechargeBalanceAlert = new Gson().fromJson(rechargeAlert.toString(), RechargeBalanceAlert.class);
                                                AppSharedPrefs.getInstance().setRechargeAlert(new Gson().toJson(rechargeBalanceAlert));

                                            }
                                        }

                                    }


                                    if (AppConfigData.has("patternArray")) {

                                        // A TypeToken is required because generic type arguments
                                        // are erased at runtime, and Gson needs them to build an
                                        // ArrayList<String>.
                                        Type type = new TypeToken<ArrayList<String>>() {
                                        }.getType();
                                        ArrayList<String> patternArray = new Gson().fromJson(AppConfigData.get("patternArray").toString(), type);
                                        AppSharedPrefs.getInstance().setPatternArray(new Gson().toJson(patternArray));
                                    }

                                }

                                if (appData.has("refer_app_messages")) {
                                    JsonObject referAppMessages = appData.get("refer_app_messages").getAsJsonObject();
                                    ReferAppMessages referAppMessages1 = new Gson().fromJson(referAppMessages.toString(), ReferAppMessages.class);
                                    AppSharedPrefs.getInstance().setReferAppMessages(new Gson().toJson(referAppMessages1));
                                }

                            }


                        }

                        if (responseBody.has("otpVendor")) {
                            String otpVendor = responseBody.get("otpVendor").getAsString();
                            AppSharedPrefs.getInstance().setOtpVendor(otpVendor);

                        }

                        // The id is stored first; then, if a user state exists and is not
                        // REGISTERED, the user becomes GUEST and registration starts with that id.
                        if (responseBody.has("userId")) {
                            String userId = responseBody.get("userId").getAsString();
                            if (userId != null) {
                                AppSharedPrefs.getInstance().setUserId(userId);
                            }

                            if (AppHelper.getInstance().getUserState() != null && !AppHelper.getInstance().getUserState().equals(AppHelper.User_State.REGISTERED)) {
                                AppHelper.getInstance().setUserState(AppHelper.User_State.GUEST);
                                new UserAccountConfiguration(IntroActivity.this).registerUser();
                            }
                        }

                        // Navigation is posted to the main looper, so the otherOptions handling
                        // below finishes in this callback before the next screen starts.
                        openNormalUserFlow();

                        if (responseBody.has("otherOptions")) {
                            JsonArray jsonElements = responseBody.get("otherOptions").getAsJsonArray();
                            Type type = new TypeToken<ArrayList<String>>() {
                            }.getType();
                            // An empty array writes nothing, so any options saved by an earlier
                            // response remain.
                            if (jsonElements.size() > 0) {
                                ArrayList<String> otherOptions = new Gson().fromJson(responseBody.get("otherOptions").toString(), type);
                                AppSharedPrefs.getInstance().setOtherOptions(new Gson().toJson(otherOptions));
                            }

                        }


                    } else {
                        // A non-success status hides the progress bar, shows the server's reason
                        // in a dialog when the reason is present, and reports the failure to both
                        // analytics trackers.
                        dismissProgressDialog();

                        if (responseBody.has("reason")) {
                            String reason = responseBody.get("reason").getAsString();
                            AppHelper.getInstance().showAlertDialog(IntroActivity.this, reason);
                        }

                        appEventAnalytics.apiFailure("appFlow: ", "status failure");
                        tPartyAnalytics.apiFailure("appFlow: ", "status failure");
                    }


                } else {
                    // Reached for a null body, such as an HTTP error; the progress bar is hidden
                    // and the failure is reported, but no dialog is shown.
                    dismissProgressDialog();
                    appEventAnalytics.apiFailure("appFlow: ", "status failure");
                    tPartyAnalytics.apiFailure("appFlow: ", "status failure");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Called for network or conversion errors; the dialog is skipped while the
                // activity is finishing, because it cannot be shown on a closing window.
                logManager.logsForDebugging(TAG, "app flow url::" + call.request().url());
                dismissProgressDialog();

                appEventAnalytics.apiFailure("appFlow: ", t.getMessage());
                tPartyAnalytics.apiFailure("appFlow: ", t.getMessage());
                // A dialog shown on an activity that is finishing cannot attach to its window, so
                // the generic error is skipped in that case.
                if (!isFinishing())
                    AppHelper.getInstance().showAlertDialog(IntroActivity.this, getString(R.string.error_generic));
            }
        });
    }

    /**
     * Posting to the main looper puts the routing after the work currently running on the UI
     * thread. The user state then decides the target: NONE goes to LoginActivity, and GUEST or any
     * other state goes to HomeActivity.
     */
    public void openNormalUserFlow() {
        if (isContinueClicked) {
            new Handler(Looper.getMainLooper()).post(() -> {
                logManager.logsForDebugging(TAG, "User status  : " + AppHelper.getInstance().getUserState());


                // NONE clears the stored number before rebuilding it with the country code;
                // call_id is sent as Base64 only when the resulting number has more than five
                // characters.
                if (AppHelper.getInstance().getUserState() == AppHelper.User_State.NONE) {
                    AppHelper.getInstance().setCountryCode();
                    AppSharedPrefs.getInstance().setUserMsisdn("");
                    AppSharedPrefs.getInstance().setMsisdnwithcountrycode();

                    if (!AppSharedPrefs.getInstance().getUserMsisdn().isEmpty() && AppSharedPrefs.getInstance().getUserMsisdn().length() > 5) {
                        Branch.getInstance().setRequestMetadata("call_id", AppHelper.getInstance().convertStringtoBase64(AppSharedPrefs.getInstance().getUserMsisdn()));
                    }

                    startActivity(new Intent(IntroActivity.this, LoginActivity.class));
                } else if (AppHelper.getInstance().getUserState() == AppHelper.User_State.GUEST) {
                    // GUEST also attaches the device id, sets call_id under the same
                    // five-character rule, and marks home as opened before starting HomeActivity.
                    AppHelper.getInstance().setCountryCode();
                    AppSharedPrefs.getInstance().setMsisdnwithcountrycode();
                    Branch.getInstance().setRequestMetadata("Device_Id", AppHelper.getInstance().getDeviceId());

                    if (!AppSharedPrefs.getInstance().getUserMsisdn().isEmpty() && AppSharedPrefs.getInstance().getUserMsisdn().length() > 5) {
                        Branch.getInstance().setRequestMetadata("call_id", AppHelper.getInstance().convertStringtoBase64(AppSharedPrefs.getInstance().getUserMsisdn()));
                    }

                    AppSharedPrefs.getInstance().setIsHomeOpen(true);
                    startActivity(new Intent(IntroActivity.this, HomeActivity.class));
                } else {
                    // Any other state, such as REGISTERED, sends call_id whenever the stored
                    // number is non-empty, without the length limit.
                    Branch.getInstance().setRequestMetadata("Device_Id", AppHelper.getInstance().getDeviceId());

                    if (!AppSharedPrefs.getInstance().getUserMsisdn().isEmpty()) {
                        Branch.getInstance().setRequestMetadata("call_id",
                                AppHelper.getInstance().convertStringtoBase64(AppSharedPrefs.getInstance().getUserMsisdn()));
                    }
                    startActivity(new Intent(IntroActivity.this, HomeActivity.class));

                }
                // Removes the intro screen from the back stack, so back from Login or Home does
                // not return here.
                finish();
            });
        }

    }


    /**
     * Runtime permissions exist only from API 23, so only there are missing permissions collected
     * and requested. Below that they are granted at install, and the code reads contacts and
     * routes at once.
     */
    private void checkForAllPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            logManager.logsForDebugging(TAG, "checkForAllPermission");

            List<String> permissionList = new ArrayList<>();
            boolean allGranted = true;

            for (String permission : PERMISSIONS_ALL) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permission);
                    allGranted = false;
                }
            }

            logManager.logsForDebugging(TAG, "checkForAllPermission::allPermissionsGranted-" + allGranted);

            if (allGranted) {
                handleSettingsPermission(true);

            } else {
                // Only the permissions not yet granted are requested, so the system dialog does
                // not ask again for ones already allowed.
                int size = permissionList.size();
                String[] permissionArray = permissionList.toArray(new String[size]);


                ActivityCompat.requestPermissions(IntroActivity.this, permissionArray, PERMISSION_REQUEST_CODE);
            }
        } else {
            readContacts();

            // On the pre-23 path, a stored user id forces the GUEST state before routing; with no
            // id, the country code is set and the app-init API decides the state.
            if (AppSharedPrefs.getInstance().getUserId().isEmpty() || AppSharedPrefs.getInstance().getUserId() == null) {
                AppHelper.getInstance().setCountryCode();
                callAppFlow();
            } else {
                if (!AppSharedPrefs.getInstance().getUserId().isEmpty() && AppSharedPrefs.getInstance().getUserId() != null) {

                    AppHelper.getInstance().setUserState(AppHelper.User_State.GUEST);
                    openNormalUserFlow();
                } else {
                    callAppFlow();
                }
            }
        }
    }


    /**
     * Runs on AsyncTask's background executor and reads contacts only when ContactManager holds
     * none yet, so repeated continue taps do not read them again.
     */
    private void readContacts() {
        AsyncTask.execute(() -> {
            logManager.logsForDebugging(TAG, "Read contact from Splash");
            if (ContactManager.getInstance().getAllContact().size() == 0) {
                ContactManager.getInstance().readContacts();
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty if the request is interrupted; then the loop never runs and
        // allPermissionsGranted stays true.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case PERMISSION_REQUEST_CODE:
                boolean allPermissionsGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }

                if (allPermissionsGranted)
                {

                    // On this path the country code is set before branching, for both the API call
                    // and the direct route.
                    AppHelper.getInstance().setCountryCode();
                    if (AppSharedPrefs.getInstance().getUserId().isEmpty() || AppSharedPrefs.getInstance().getUserId() == null) {
                        callAppFlow();
                    } else {
                        if (!AppSharedPrefs.getInstance().getUserId().isEmpty() && AppSharedPrefs.getInstance().getUserId() != null) {
                            openNormalUserFlow();
                        } else {
                            callAppFlow();
                        }
                    }
                } else {
                    // On any denial the progress bar is hidden and handleSettingsPermission(false)
                    // offers the settings snackbar.
                    AppHelper.getInstance().dismissDottedProgressBar(uiFl_dottedpb);

                    handleSettingsPermission(false);
                }

                break;
        }
    }

    private void openSnackbar() {
        // The snackbar stays until dismissed; its action opens this package's app-details page so
        // the user can grant the permissions there.
        snackBar = Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.enable_settings), Snackbar.LENGTH_INDEFINITE).setActionTextColor(getResources().getColor(R.color.colorWhite)).setAction(getResources().getString(R.string.enable), view -> {
            final Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            // The flags start settings in a new task that keeps no history and does not show in
            // recents.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, CODE_SETTINGS_PERMISSION);
        });

        snackBar.show();
    }

    /**
     * Acts only on API 23 and above. When granted, it reads contacts and routes like the other
     * paths, calling the API only when no user id is stored; otherwise it shows the settings
     * snackbar.
     */
    private void handleSettingsPermission(boolean permissionsGranted) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionsGranted) {
                readContacts();

                if (AppSharedPrefs.getInstance().getUserId().isEmpty() || AppSharedPrefs.getInstance().getUserId() == null) {
                    AppHelper.getInstance().setCountryCode();
                    callAppFlow();
                } else {
                    if (!AppSharedPrefs.getInstance().getUserId().isEmpty() && AppSharedPrefs.getInstance().getUserId() != null) {
                        openNormalUserFlow();
                    } else {
                        callAppFlow();
                    }
                }
            } else openSnackbar();
        }
    }

}
