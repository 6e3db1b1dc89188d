/*
 * Runs the app's main screen: a navigation drawer, two tabs that swap a voice list and a
 * background-sound list into one container, and overlay screens for offers and recharge stacked
 * over the home layout. On create and on some restarts it posts user details to the app-data API,
 * then stores the returned voices, ambiences, emoticons and configuration in the shared data
 * holder and preferences. The configuration then decides which overlays to open. It also listens
 * for SIP call state changes during a test call, hanging up after a 30-second invite timeout or on
 * pause, error or end. Before opening the contact screen it checks runtime permissions and reads
 * contacts in the background.
 */
package com.apps.just4laughs.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.apps.just4laughs.R;
import com.apps.just4laughs.adapter.NavigationDrawerAdapter;
import com.apps.just4laughs.database.JustForLaughsData;
import com.apps.just4laughs.dialogs.DialogFreeMinutes;
import com.apps.just4laughs.events.AppEventAnalytics;
import com.apps.just4laughs.events.TPartyAnalytics;
import com.apps.just4laughs.fragment.BackgroundFragment;
import com.apps.just4laughs.fragment.FreeTrialFragment;
import com.apps.just4laughs.fragment.ImpulseFragment;
import com.apps.just4laughs.fragment.RechargeBalanceFragment;
import com.apps.just4laughs.fragment.VoiceFragment;
import com.apps.just4laughs.helper.ContactManager;
import com.apps.just4laughs.helper.UserAccountConfiguration;
import com.apps.just4laughs.linphone.MyCallStateChangeListener;
import com.apps.just4laughs.linphone.MyLinphoneManager;
import com.apps.just4laughs.models.Ambiences;
import com.apps.just4laughs.models.Appconfigurations;
import com.apps.just4laughs.models.DrawerItem;
import com.apps.just4laughs.models.Emoticon;
import com.apps.just4laughs.models.Packs;
import com.apps.just4laughs.models.ReferAppMessages;
import com.apps.just4laughs.models.Voices;
import com.apps.just4laughs.receiver.NetworkChangeReceiver;
import com.apps.just4laughs.utils.ApiClient;
import com.apps.just4laughs.utils.ApiInterface;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.apps.just4laughs.utils.ProgressDialogCustom;
import com.apps.just4laughs.utils.RuntimePermissionsHelper;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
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
import java.util.Timer;
import java.util.TimerTask;

import observer.HomeCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends AppCompatActivity implements MyCallStateChangeListener, HomeCallback {

    private final String TAG = "HomeActivity::";

    /**
     * Analytics helpers taken as singletons in onCreate; every API failure is reported to both.
     */
    private AppEventAnalytics appEventAnalytics;
    private TPartyAnalytics tPartyAnalytics;

    private JustForLaughsData justForLaughsData;
    public FirebaseAnalytics mFirebaseAnalytics;
    private ProgressDialogCustom progressDialogCustom;
    /**
     * Bound in uiInitialize, so they point at views from the latest setContentView; updateLanguage
     * replaces them.
     */
    private TextView uiTv_version, uiTv_navheaderuserno;
    /**
     * True from onCreate until the first onStop; onStart reads it to tell a fresh launch from a
     * return to this screen.
     */
    public boolean onCreateCalled = false;
    private int mWidthPixels = 0;
    private int mHeightPixels = 0;
    public int mBottomAdapterPosition = -1;
    /**
     * Holds the most recently created HomeActivity, set in onCreate; callers such as
     * checkForAllPermission reach the activity through getInstance.
     */
    private static HomeActivity instance;
    /**
     * Copied from the first free-trial pack in the app-data response and passed to
     * FreeTrialFragment, so it must be set before openFreeTrialScreen runs.
     */
    private boolean skipAllowed = false;
    private Gson gson;
    private DebugLogManager logManager;
    private RelativeLayout ui_rlRecharge;
    /**
     * Each of these three holds the last overlay of its kind that was created, and the matching
     * remove method takes that instance out.
     */
    ImpulseFragment impulseFragment;
    RechargeBalanceFragment rechargeBalanceFragment ;
    FreeTrialFragment freeTrialFragment;
    private TextView uiTv_privacypolicy;
    private TextView uiTv_termcondition;
    private LinearLayout contactusLayout;

    /**
     * Shared by the five debounced click listeners in setClickListeners, so a tap on any of them
     * blocks taps on all the others for one second.
     */
    private long mLastClickTime = 0;
    private RelativeLayout ui_rlPlaywin;
    private RelativeLayout ui_rlVipPass;
    private TextView uitv_tendingstitle;


    private void setInstance(HomeActivity instance) {
        HomeActivity.instance = instance;
    }

    public static HomeActivity getInstance() {
        return instance;
    }

    private void registerNetworkChangedBroadcast() {
        // Connectivity changes are delivered to networkChangedReceiver; onDestroy unregisters the
        // same instance.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangedReceiver, filter);
    }

    NetworkChangeReceiver networkChangedReceiver = new NetworkChangeReceiver();
    /**
     * The full permission set is checked both in onResume and before the contact screen opens.
     */
    private static final String[] PERMISSIONS_ALL = RuntimePermissionsHelper.STR_ARRAY_ALL_NEEDED_PERMISSIONS;
    /**
     * Must match the check in onRequestPermissionsResult so the result of this request is
     * recognised.
     */
    private static final int PERMISSION_REQUEST_CODE = 223; // permission from system
    /**
     * Request code for the app-details settings screen that the permission snackbar opens.
     */
    private static final int CODE_SETTINGS_PERMISSION = 332;

    private void unregisterBroadcastReceiver() {
        unregisterReceiver(networkChangedReceiver);
    }


    @Override
    public void onMessageReceived(String messasge) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before any other work so that fragments and callbacks calling getInstance
        // during creation already see this activity.
        setInstance(HomeActivity.this);
        onCreateCalled = true;

        progressDialogCustom = new ProgressDialogCustom(this);
        gson = new Gson();
        logManager = DebugLogManager.getInstance();

        appEventAnalytics = AppEventAnalytics.getInstance();
        tPartyAnalytics = TPartyAnalytics.getInstance();

        // Registers this activity as the app-wide context before the analytics, the network
        // receiver and the shared helpers use it.
        MyAppContext.setInstance("HomeActivity", this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyAppContext.getInstance());
        registerNetworkChangedBroadcast();

        justForLaughsData = JustForLaughsData.instance();
        setContentView(R.layout.activity_home);

        // Branch request metadata is attached to every later Branch event from this session.
        Branch.getInstance().setRequestMetadata("isSAuser", String.valueOf(AppHelper.getInstance().isSAuser));
        Branch.getInstance().setRequestMetadata("Device_Id", AppHelper.getInstance().getDeviceId());

        // call_id is sent only when a phone number is stored, and it is sent base64-encoded
        // instead of as plain text.
        if (!AppSharedPrefs.getInstance().getUserMsisdn().isEmpty()) {
            Branch.getInstance().setRequestMetadata("call_id", AppHelper.getInstance().convertStringtoBase64(AppSharedPrefs.getInstance().getUserMsisdn()));
        }
        Branch.getInstance().userCompletedAction("Home_Screen_Opened");
        mFirebaseAnalytics.logEvent(("Home_Screen_Opened"), null);

        // Computes 20% of the screen width and 60% of its height for the debug log; for example, a
        // 1080 by 2400 screen logs width:216 and height:1440.
        setDisplayMetrics();
        initData();

        // updateLanguage calls setContentView again and runs uiInitialize, which binds
        // uiBtn_voiceFragment and the other views, so it has to come before the tab buttons are
        // used on the next lines.
        updateLanguage();
        logManager.logsForDebugging(TAG, "onCreate()");

        uiBtn_voiceFragment.setSelected(true);
        uiBtn_backgroundFragment.setSelected(false);
        loadFragment(new VoiceFragment());
        Branch.getInstance().userCompletedAction("Voice_Tab_selected");
        mFirebaseAnalytics.logEvent(("Voice_Tab_selected"), null);

        // Uses the configuration stored by an earlier app-data response, so a pending recharge
        // prompt shows at once, before the network refresh below can answer.
        if (AppSharedPrefs.getInstance().getAppConfiguration() != null
                && !AppSharedPrefs.getInstance().getAppConfiguration().isEmpty()) {
            Appconfigurations appconfigurations = (new Gson()).fromJson(AppSharedPrefs.getInstance().getAppConfiguration(), Appconfigurations.class);
            logManager.logsForDebugging(TAG, "bg shortcode::" + appconfigurations.getBg_short_code());
            logManager.logsForDebugging(TAG, "prank shortcode::" + appconfigurations.getPrank_short_code());


            if (appconfigurations.getShowRechargeBalance()){
                openRechargeBalanceScreen();
            }


        }

        // The app-data request is skipped when offline; onStart can send it again after a language
        // change or a deferred login.
        if (AppHelper.getInstance().isInternetOn()){
            callAppData();
        }


        // Runs for every create and does not wait for the app-data request to finish.
        AppHelper.getInstance().copyAssets();

    }

    private void loadFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        // important: detaches and attaches the chosen fragment to make sure the required layouts are (re-)loaded
        fragmentTransaction.detach(fragment);
        fragmentTransaction.attach(fragment);
        // A state-loss commit lets a tab switch run even after the activity state has been saved,
        // at the cost that the change may be lost if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Resetting the flag makes the next onStart log Home_Screen_Opened, because onCreate will
        // not run again for that return.
        onCreateCalled = false;
    }

    PowerManager pm;
    PowerManager.WakeLock wl;

    /**
     * Acquires a full wake lock with no timeout, so it stays held until keepScreenOff releases it;
     * wl keeps only the lock from the most recent call.
     */
    public void keepScreenOn() {
        pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
            wl.acquire();
        }
    }

    public void keepScreenOff() {
        // The isHeld check stops a release of a lock that was never acquired or was already
        // released, which would throw.
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The SIP stack is started and the version label filled only once every permission in
        // PERMISSIONS_ALL is granted; otherwise onResume does nothing beyond the check.
        List<String> listPermissionsNeeded = new ArrayList<>();
        boolean isGiven = true;
        for (String s : PERMISSIONS_ALL) {
            if (ActivityCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(s);
                isGiven = false;
            }
        }

        if (isGiven) {
            // initializeSipLibrary runs only when the service is not yet ready, so returning to
            // this screen does not start it twice.
            if (!MyLinphoneManager.getInstance().isServiceReady()) {
                logManager.logsForDebugging(TAG, "Linphone Service is ready");
                MyLinphoneManager.getInstance().initializeSipLibrary(MyAppContext.getInstance());

            } else {
                logManager.logsForDebugging(TAG, "Linphone Service is already ready");
            }

            String versionName = AppHelper.getInstance().getAppVersionName();
            // For example, a version name of 2.3 shows as v_2.3.
            uiTv_version.setText(String.format("v_%s", versionName));

            logManager.logsForDebugging(TAG, "Locale.getDefault().getCountry()::: " + Locale.getDefault().getCountry().length());

        }
    }

    private void setDisplayMetrics() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int heightPixels = metrics.heightPixels;
        int widthPixels = (metrics.widthPixels * 20) / 100;
        int height = (heightPixels * 60) / 100;

        logManager.logsForDebugging(TAG, "width:" + widthPixels + "-- height:" + height);
    }

    private void updateLanguage() {
        Resources res = getResources();
        // Applies the app's chosen language code to the default Locale and to the resource
        // configuration, so that the layout inflated next resolves its strings in that language.
        String languageLocale = AppHelper.getInstance().getAppLanguageCode();
        DebugLogManager.getInstance().logsForDebugging(TAG, "langCode::" + languageLocale);
        Locale locale = new Locale(languageLocale);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());

        // The layout is inflated again so that text picks up the new locale. The old views are
        // discarded, which is why uiInitialize has to rebind every view field and re-add the click
        // listeners.
        setContentView(R.layout.activity_home);
        uiInitialize();
        uiBtn_voiceFragment.setSelected(true);
        uiBtn_backgroundFragment.setSelected(false);
        // After a language change the screen always returns to the voice tab, even if the
        // background tab was selected before.
        loadFragment(new VoiceFragment());
    }


    private ImageView uiToolbarBack;
    private ListView mNavList;
    private DrawerLayout uiDl_drawer;
    private NavigationView uiNv_navigation;
    private AppCompatButton uiBtn_voiceFragment, uiBtn_backgroundFragment;


    /**
     * Binds the toolbar, drawer, menu and tab views from the current layout, then fills the drawer
     * header and item list, sets the listeners and measures the screen. Every view field depends
     * on this method, and it runs again after each call to updateLanguage.
     */
    private void uiInitialize() {
        Toolbar toolbar = findViewById(R.id.loginToolbar);
        AppCompatTextView uiTv_title = toolbar.findViewById(R.id.toolbarTitle);
        uiTv_title.setText(getString(R.string.app_name));
        uiToolbarBack = (ImageView) toolbar.findViewById(R.id.toolbarBackImg);
        uiToolbarBack.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.menu_button, HomeActivity.this.getTheme()));

        uiDl_drawer = findViewById(R.id.activity_homeDl_drawer);
        uiNv_navigation = findViewById(R.id.activity_home_navView);
        uiTv_version = findViewById(R.id.version_textview);

        ui_rlRecharge = findViewById(R.id.activity_home_rlRecharge);
        ui_rlVipPass = findViewById(R.id.activity_home_rlVip);
        ui_rlPlaywin = findViewById(R.id.activity_home_rlPlaywin);
        uitv_tendingstitle = findViewById(R.id.activity_hometv_trendings);
        uiTv_privacypolicy = findViewById(R.id.drawer_ppolicy);
        uiTv_termcondition = findViewById(R.id.drawer_tnc);


        View headerView = findViewById(R.id.nav_layout);
        TextView uiTv_navHeaderUserName = headerView.findViewById(R.id.user_name);
        uiTv_navheaderuserno = headerView.findViewById(R.id.user_no);
        uiTv_navHeaderUserName.setText(getResources().getString(R.string.app_name));

        uiBtn_voiceFragment = (AppCompatButton) findViewById(R.id.activity_homebtn_voiceFragment);
        uiBtn_backgroundFragment = (AppCompatButton) findViewById(R.id.activity_homebtn_backgroundFragment);
        mNavList = (ListView) findViewById(R.id.list_menu_items);
        contactusLayout = (LinearLayout) findViewById(R.id.contactusLayout);
        // Registers this activity for call state callbacks; onDestroy removes it.
        MyLinphoneManager.addCallStateListener(this);
        setNavigationHeader();
        checkNavigationDrawerItems();
        setClickListeners();
        // The real pixel size has to be stored before getScreenInches, which reads mWidthPixels
        // and mHeightPixels.
        setRealDeviceSizeInPixels();
        getScreenInches();
    }


    /**
     * Finds the diagonal in inches from the pixel size and dpi using Pythagoras; for example, 1080
     * by 1920 pixels at 400 dpi gives 2.7 and 4.8 inches, and the square root of 7.29 plus 23.04
     * is about 5.51.
     */
    private void getScreenInches() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        double x = Math.pow(mWidthPixels / displayMetrics.xdpi, 2);
        double y = Math.pow(mHeightPixels / displayMetrics.ydpi, 2);
        double sizeInches = Math.sqrt(x + y);
        logManager.logsForDebugging("debug", "Screen inches : " + sizeInches);
    }

    private void setRealDeviceSizeInPixels() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // These values exclude system decorations and remain the result if the reflective call
        // below fails.
        mWidthPixels = displayMetrics.widthPixels;
        mHeightPixels = displayMetrics.heightPixels;

        // includes window decorations (statusbar bar/menu bar)
        try {
            Point realSize = new Point();
            // getRealSize is reached through reflection; any exception leaves the getMetrics
            // values in place.
            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
            mWidthPixels = realSize.x;
            mHeightPixels = realSize.y;
        } catch (Exception ignored) {
        }
    }


    /**
     * Toggles the drawer from the toolbar menu button, and logs Side_Menu_Open only when the
     * drawer is opening.
     */
    private void validateDrawer() {

        if (!uiDl_drawer.isDrawerOpen(uiNv_navigation)) {
            Branch.getInstance().userCompletedAction("Side_Menu_Open");
            mFirebaseAnalytics.logEvent(("Side_Menu_Open"), null);
            uiDl_drawer.openDrawer(uiNv_navigation);
        } else {
            uiDl_drawer.closeDrawer(uiNv_navigation);
        }
    }

    public void closeDrawer() {
        // The null check allows this to be called before uiInitialize has bound the drawer.
        if (null != uiDl_drawer) {
            uiDl_drawer.closeDrawers();
        }
    }

    /**
     * Builds the request from the stored user id, the calling code, the app language and device
     * info, so the server can return content for that language.
     */
    public void callAppData() {
        JsonObject requestData = new JsonObject();
        requestData.addProperty("userId", AppSharedPrefs.getInstance().getUserId());
        requestData.addProperty("calling_code", AppSharedPrefs.getInstance().getCallingCode());
        requestData.addProperty("requested_language", AppHelper.getInstance().getAppLanguageCode());
        requestData.addProperty("device_log", AppHelper.getInstance().getDeviceInfo());
        hitAppData(requestData);
    }

    private void hitAppData(JsonObject hitAppDatadata) {
        Call<JsonObject> call = ApiClient.getClient().create(ApiInterface.class).requestAppData(hitAppDatadata);

        logManager.logsForDebugging(TAG, "appDataApi: - Request " + hitAppDatadata.toString());

        // Reports the cached free-memory string when it has one, and otherwise measures internal
        // storage now.
        if (!AppHelper.getInstance().availablememory.isEmpty()) {
            appEventAnalytics.checkAvailableMemory(AppHelper.getInstance().availablememory);
        } else {
            appEventAnalytics.checkAvailableMemory(AppHelper.getInstance().getAvailableInternalMemorySize());
        }
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {

                logManager.logsForDebugging(TAG, "appDataApi: - Response Code" + response.code());
                JsonObject jsonResponse = response.body();

                if (jsonResponse != null)
                    logManager.logsForDebugging(TAG, "appDataApi: - Response " + response.body().toString());
                // The status stays an empty string when there is no body or no status field, which
                // sends the response to the failure branch below.
                String responseStatus = "";

                if (null != jsonResponse) {
                    if (jsonResponse.has("status")) {
                        responseStatus = jsonResponse.get("status").getAsString();
                    }
                }

                // A success status implies a non-null body, so jsonResponse can be used directly
                // inside this branch.
                if (responseStatus.equalsIgnoreCase("success")) {

                    Branch.getInstance().userCompletedAction("App_Data_Success");
                    mFirebaseAnalytics.logEvent(("App_Data_Success"), null);

                    if (jsonResponse.has("appData")) {
                        JsonObject appDataObj = jsonResponse.getAsJsonObject("appData");

                        if (null != appDataObj) {

                            // The free-minutes-used dialog shows at most once per install: the
                            // preference flag is set before the dialog opens and blocks later
                            // responses. The isFinishing check stops a dialog being attached to a
                            // closing window, but the analytics events are logged either way.
                            if (appDataObj.has("isFreeminsUsed")
                                    && !AppSharedPrefs.getInstance().getIsfreeMinsUsedShowedOnce()){
                                boolean isFreeMinsUsed = appDataObj.get("isFreeminsUsed").getAsBoolean();
                                if (isFreeMinsUsed){
                                    AppSharedPrefs.getInstance().setIsfreeMinsUsedShowedOnce(true);
                                    if (!isFinishing()) {
                                        new DialogFreeMinutes(HomeActivity.this, isFreeMinsUsed).show();
                                    }
                                    Branch.getInstance().userCompletedAction("Free_credits_used_alert_opened");
                                    mFirebaseAnalytics.logEvent(("Free_credits_used_alert_opened"), null);
                                }

                            }

                            if (appDataObj.has("calloVoices")) {
                                JsonArray voiceCategoryArray = appDataObj.get("calloVoices").getAsJsonArray();
                                if (null != voiceCategoryArray && voiceCategoryArray.size() > 0) {
                                    // Each category is handed to setVoices one at a time, and the
                                    // open voice list refreshes after each one. The
                                    // language-change flag is cleared only when at least one voice
                                    // category arrives.
                                    for (int i = 0; i < voiceCategoryArray.size(); i++) {
                                        Voices voices = gson.fromJson(voiceCategoryArray.get(i).toString(), Voices.class);
                                        justForLaughsData.setVoices(voices);
                                        if (VoiceFragment.getInstance() != null)
                                            VoiceFragment.getInstance().updateVoiceList();

                                        AppHelper.getInstance().isLanguageChange = false;

                                    }

                                }

                            }
                            if (appDataObj.has("calloAmbiences")) {
                                JsonArray bgCategoryArray = appDataObj.get("calloAmbiences").getAsJsonArray();
                                if (null != bgCategoryArray && bgCategoryArray.size() > 0) {
                                    // Handled the same way as the voices, refreshing the
                                    // background list when that fragment exists.
                                    for (int i = 0; i < bgCategoryArray.size(); i++) {
                                        Ambiences ambiences = gson.fromJson(bgCategoryArray.get(i).toString(), Ambiences.class);
                                        justForLaughsData.setAmbiences(ambiences);

                                        if (BackgroundFragment.getInstance() != null)
                                            BackgroundFragment.getInstance().updateBackgroundList();

                                    }


                                }

                            }

                            if (appDataObj.has("calloVoiceEmoticons")) {
                                JsonArray voiceEmoticonArray = appDataObj.get("calloVoiceEmoticons").getAsJsonArray();
                                // Unlike the lists above, this loop has no null or size check; an
                                // empty array simply adds nothing.
                                for (int i = 0; i < voiceEmoticonArray.size(); i++) {
                                    Emoticon emoticon = gson.fromJson(voiceEmoticonArray.get(i).toString(), Emoticon.class);
                                    justForLaughsData.setEmoticon(emoticon);
                                }

                            }

                            if (null != appDataObj && appDataObj.has("app_configurations")) {
                                JsonObject appConfig = appDataObj.get("app_configurations").getAsJsonObject();
                                Appconfigurations appconfigurations = gson.fromJson(appConfig.toString(), Appconfigurations.class);
                                // The parsed configuration is stored as JSON; onCreate reads it on
                                // the next launch to decide on the recharge prompt.
                                AppSharedPrefs.getInstance().setAppConfiguration((new Gson()).toJson(appconfigurations));
                                if (appConfig.has("patternArray")) {

                                    // A TypeToken keeps the list's String element type at runtime
                                    // so Gson can deserialise it as ArrayList of String.
                                    Type listType = new TypeToken<ArrayList<String>>() {
                                    }.getType();
                                    ArrayList<String> patternArray = new Gson().fromJson(appConfig.get("patternArray").toString(), listType);
                                    AppSharedPrefs.getInstance().setPatternArray((new Gson()).toJson(patternArray));

                                }

                                // The impulse offer is opened only when no recharge overlay is
                                // visible. Only the first pack in impulsePack is used, and it must
                                // be stored before openSinglePackScreen so the fragment can read
                                // it.
                                if (rechargeBalanceFragment == null || !rechargeBalanceFragment.isVisible()) {
                                    if (appConfig.has("showImpulseBuy")) {
                                        boolean isImpulseBuy = appConfig.get("showImpulseBuy").getAsBoolean();
                                        if (isImpulseBuy && appDataObj.has("impulsePack")
                                                && null != appDataObj.get("impulsePack")) {
                                            JsonArray impulsePackArray = appDataObj.get("impulsePack").getAsJsonArray();
                                            if (impulsePackArray.size() > 0) {
                                                JsonObject impulsePackObj = impulsePackArray.get(0).getAsJsonObject();
                                                logManager.logsForDebugging(TAG, "impulsePackObj: - Response " + impulsePackObj.toString());
                                                final Packs impulsePack = gson.fromJson(impulsePackObj.toString(), Packs.class);
                                                AppSharedPrefs.getInstance().setImpulsePack((new Gson()).toJson(impulsePack));
                                                openSinglePackScreen();
                                            }
                                        }


                                    }

                                }

                                if (appConfig.has("showRechargeBalance")) {
                                    boolean showrechargeBalance = appConfig.get("showRechargeBalance").getAsBoolean();

                                    DebugLogManager.getInstance().logsForDebugging(TAG, "showRechargeBalance::" + showrechargeBalance);

                                    // The same visibility check prevents a second recharge overlay
                                    // when one is already showing.
                                    if ((rechargeBalanceFragment == null || !rechargeBalanceFragment.isVisible()) && showrechargeBalance) {
                                        openRechargeBalanceScreen();
                                    }
                                }

                                if (appConfig.has("showFreeTrial")) {
                                    boolean isFreeTrial = appConfig.get("showFreeTrial").getAsBoolean();

                                    if (isFreeTrial && appDataObj.has("freeTrial")
                                            && appDataObj.get("freeTrial") != null) {
                                        JsonArray freeTrialArray = appDataObj.get("freeTrial").getAsJsonArray();
                                        if (freeTrialArray.size() > 0) {
                                            final JsonObject freeTrialOBj = freeTrialArray.get(0).getAsJsonObject();
                                            // skipAllowed is assigned before openFreeTrialScreen
                                            // because that method passes it into the new
                                            // fragment's constructor. Only the first free-trial
                                            // entry is read.
                                            skipAllowed = freeTrialOBj.get("skipAllowed").getAsBoolean();
                                            final Packs freetrialPack = gson.fromJson(freeTrialOBj.toString(), Packs.class);
                                            AppSharedPrefs.getInstance().setFreeTrialPack((new Gson()).toJson(freetrialPack));
                                            openFreeTrialScreen();
                                        }
                                    }

                                }

                                // Each URL and title below is stored only when it is present and
                                // non-empty, so a missing key keeps the value saved by an earlier
                                // response.
                                if (appConfig.has("cashfreeURL")
                                        && appConfig.get("cashfreeURL").getAsString() != null
                                        && !appConfig.get("cashfreeURL").getAsString().isEmpty()) {
                                    AppSharedPrefs.getInstance().setCashfreeUrl(appConfig.get("cashfreeURL").getAsString());
                                }


                                if (appConfig.has("commonPaymentGateway")
                                        && appConfig.get("commonPaymentGateway").getAsString() != null
                                        && !appConfig.get("commonPaymentGateway").getAsString().isEmpty()) {
                                    AppSharedPrefs.getInstance().setcommonPaymentGateway(appConfig.get("commonPaymentGateway").getAsString());
                                }


                                if (appConfig.has("trendingURL")
                                        && appConfig.get("trendingURL").getAsString() != null
                                        && !appConfig.get("trendingURL").getAsString().isEmpty()) {
                                    AppSharedPrefs.getInstance().setTrendingUrl(appConfig.get("trendingURL").getAsString());
                                }


                                if (appConfig.has("trendingtitle")
                                        && appConfig.get("trendingtitle").getAsString() != null
                                        && !appConfig.get("trendingtitle").getAsString().isEmpty()) {
                                    AppSharedPrefs.getInstance().setTrendingTitle(appConfig.get("trendingtitle").getAsString());
                                    // The trending label changes immediately, besides being stored
                                    // for later screens.
                                    uitv_tendingstitle.setText(AppSharedPrefs.getInstance().getTrendingTitle());
                                }


                            }

                            if (appDataObj.has("refer_app_messages")) {
                                JsonObject referAppObj = appDataObj.get("refer_app_messages").getAsJsonObject();
                                ReferAppMessages referAppMessages = gson.fromJson(referAppObj.toString(), ReferAppMessages.class);
                                AppSharedPrefs.getInstance().setReferAppMessages((new Gson()).toJson(referAppMessages));
                            }


                        }

                    }

                }
                else if (responseStatus.equalsIgnoreCase("remove")) {
                    // A remove status shows the device-removal dialog instead of updating any
                    // data.
                    AppHelper.getInstance().showRemoveDeviceDialog(getString(R.string.device_remove), HomeActivity.this);
                } else {
                    mFirebaseAnalytics.logEvent(("App_Data_Failed"), null);
                    // The failure reason comes from message, or from reason when there is no
                    // message, and stays empty when neither field is present or the body is null.
                    String reason = "";
                    if (jsonResponse != null) {
                        if (jsonResponse.has("message")) {
                            reason = jsonResponse.get("message").getAsString();
                        } else if (jsonResponse.has("reason")) {
                            reason = jsonResponse.get("reason").getAsString();
                        }
                    }
                    appEventAnalytics.apiFailure("requestAppData: ", reason);
                    tPartyAnalytics.apiFailure("requestAppData: ", reason);
                    Branch.getInstance().userCompletedAction("App_Data_Failed::message-" + reason);
                }

            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // Transport-level failures are reported with the exception message as the reason.
                mFirebaseAnalytics.logEvent(("App_Data_Failed"), null);
                appEventAnalytics.apiFailure("requestAppData: ", t.getMessage());
                tPartyAnalytics.apiFailure("requestAppData: ", t.getMessage());
                Branch.getInstance().userCompletedAction("App_Data_Failed::message-" + t.getMessage());

            }

        });
    }

    /**
     * Adds the impulse-offer fragment over the home layout in activity_homecontainer and pushes a
     * back-stack entry, so Back or removeImpulseFragment takes it off again.
     */
    private void openSinglePackScreen() {
        Fragment fragment = null;
        impulseFragment = new ImpulseFragment();
        fragment = impulseFragment;

        if (fragment.isAdded()) {
        } else {
            Branch.getInstance().userCompletedAction("Special_top_up_pack_popup_opens");
            mFirebaseAnalytics.logEvent(("Special_top_up_pack_popup_opens"), null);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_homecontainer, fragment)
                    .addToBackStack(null)
                    .attach(fragment)
                    .commitAllowingStateLoss();

        }

    }

    /**
     * Removes the fragment, then pops the back-stack entry that was pushed when it opened.
     */
    public void removeImpulseFragment() {
        if (impulseFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(impulseFragment);
            fragmentTransaction.commitAllowingStateLoss();
            fragmentManager.popBackStack();
        }
    }


    /**
     * Public so other screens can open the recharge overlay. Each call creates a new fragment and
     * replaces the field, so removeRechargeFragment acts only on the latest one.
     */
    public void openRechargeBalanceScreen() {
        Fragment fragment = null;
        rechargeBalanceFragment = new RechargeBalanceFragment();
        fragment = rechargeBalanceFragment;

        if (fragment.isAdded()) {
        } else {

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_homecontainer, fragment)
                    .addToBackStack(null)
                    .attach(fragment)
                    .commitAllowingStateLoss();

        }

    }

    /**
     * Removal plus popBackStack, in the same pattern as removeImpulseFragment.
     */
    public void removeRechargeFragment() {
        if (rechargeBalanceFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(rechargeBalanceFragment);
            fragmentTransaction.commitAllowingStateLoss();
            fragmentManager.popBackStack();
        }
    }

    /**
     * The fragment is built with the current skipAllowed value, so this method must run after that
     * field is set from the response.
     */
    private void openFreeTrialScreen() {
        Fragment fragment = null;
        freeTrialFragment = new FreeTrialFragment(skipAllowed);
        fragment = freeTrialFragment;

        if (fragment.isAdded()) {
        } else {

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_homecontainer, fragment)
                    .addToBackStack(null)
                    .attach(fragment)
                    .commitAllowingStateLoss();

        }

    }

    /**
     * Removal plus popBackStack, in the same pattern as the other overlay remove methods.
     */
    public void removeFreeTrialFragment() {
        if (freeTrialFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(freeTrialFragment);
            fragmentTransaction.commitAllowingStateLoss();
            fragmentManager.popBackStack();
        }

    }

    private void setClickListeners() {
        uiTv_privacypolicy.setOnClickListener(v -> {
            // Debounce: a tap less than 1000 ms after the previous guarded tap is ignored. For
            // example, a tap at 5000 ms followed by one at 5600 ms gives a gap of 600, so the
            // second is dropped.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                logManager.logsForDebugging(TAG, "SystemClock.elapsedRealtime() - mLastClickTime" + (SystemClock.elapsedRealtime() - mLastClickTime));
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            closeDrawer();
            openprivacypolicy_activity();
        });

        uiTv_termcondition.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                logManager.logsForDebugging(TAG, "SystemClock.elapsedRealtime() - mLastClickTime" + (SystemClock.elapsedRealtime() - mLastClickTime));
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            closeDrawer();
            opentnc_activity();
        });

        ui_rlRecharge.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                logManager.logsForDebugging(TAG, "SystemClock.elapsedRealtime() - mLastClickTime" + (SystemClock.elapsedRealtime() - mLastClickTime));
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Branch.getInstance().userCompletedAction("Recharge_click");
            closeDrawer();
            // The flag passed here is false, so the recharge screen opens in its non-VIP mode.
            openRechargeScreen(false);
        });

        ui_rlVipPass.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                logManager.logsForDebugging(TAG, "SystemClock.elapsedRealtime() - mLastClickTime" + (SystemClock.elapsedRealtime() - mLastClickTime));
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            closeDrawer();
            appEventAnalytics.vipPassClick();
            tPartyAnalytics.vipPassClick();
            // Same screen as the recharge entry, but with isVip set to true.
            openRechargeScreen(true);
        });

        ui_rlPlaywin.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                logManager.logsForDebugging(TAG, "SystemClock.elapsedRealtime() - mLastClickTime" + (SystemClock.elapsedRealtime() - mLastClickTime));
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            closeDrawer();
            appEventAnalytics.gamesClick();
            tPartyAnalytics.gamesClick();
            openPlayWinWebActivity();
        });

        uiToolbarBack.setOnClickListener(v -> validateDrawer());

        // Contact us and the two tab buttons are not debounced.
        contactusLayout.setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(HomeActivity.this, ContactUsActivity.class));
        });

        uiBtn_voiceFragment.setOnClickListener(v -> {
            uiBtn_voiceFragment.setSelected(true);
            uiBtn_backgroundFragment.setSelected(false);
            // A new fragment is created on every tap, so switching tabs always rebuilds the list.
            loadFragment(new VoiceFragment());
            mFirebaseAnalytics.logEvent(("Voice_Tab_selected"), null);
            Branch.getInstance().userCompletedAction("Voice_Tab_selected");
        });

        uiBtn_backgroundFragment.setOnClickListener(v -> {
            uiBtn_voiceFragment.setSelected(false);
            uiBtn_backgroundFragment.setSelected(true);
            loadFragment(new BackgroundFragment());
            Branch.getInstance().userCompletedAction("Background_Tab_selected");
            mFirebaseAnalytics.logEvent(("Background_Tab_selected"), null);

        });
    }


    public void openRechargeScreen(boolean isFromVipPass) {
        // Closes any open sound preview before leaving, so it does not stay open behind the next
        // screen.
        closeBottomPopupifopened();
        Intent intent = new Intent(HomeActivity.this, RechargeActivity.class);
        intent.putExtra("isVip", isFromVipPass);
        startActivity(intent);
    }

    /**
     * The voice preview takes priority: the background one is closed only when no voice is
     * selected or the voice fragment does not exist.
     */
    public void closeBottomPopupifopened() {
        if (VoiceFragment.getInstance() != null
                && AppHelper.getInstance().selectedVoice != null) {
            VoiceFragment.getInstance().closeBottomSoundTestView();
            logManager.logsForDebugging(TAG, "onStop::");
        } else if (BackgroundFragment.getInstance() != null
                && AppHelper.getInstance().selectedbgsound != null) {
            BackgroundFragment.getInstance().closeBottomSoundTestView();
            logManager.logsForDebugging(TAG, "onStop::");

        }
    }


    public void openPlayWinWebActivity() {
        closeBottomPopupifopened();
        startActivity(new Intent(HomeActivity.this, PlayWinWebActivity.class));
    }


    private void setNavigationHeader() {
        // User registration runs only when a calling code is stored.
        if (AppSharedPrefs.getInstance().getCallingCode() !=null
                && !AppSharedPrefs.getInstance().getCallingCode().equalsIgnoreCase("")) {
            new UserAccountConfiguration(this).registerUser();
        }
        if (AppHelper.getInstance().getUserState().equals(AppHelper.User_State.REGISTERED)) {
            uiTv_navheaderuserno.setVisibility(View.VISIBLE);
            String navno = "";
            // Registered users see the normalised number if one is stored; otherwise they see the
            // calling code and number joined by a dash, for example 1-5550100. Either way a
            // calling code must be present, or the label stays empty.
            if (!AppSharedPrefs.getInstance().getNormalizedNum().isEmpty()) {

                if (AppSharedPrefs.getInstance().getCallingCode() != null
                        && !AppSharedPrefs.getInstance().getCallingCode().equalsIgnoreCase("")) {
                    navno = AppSharedPrefs.getInstance().getNormalizedNum();
                }

            } else if (!AppSharedPrefs.getInstance().getUserMsisdn().isEmpty()
                    && AppSharedPrefs.getInstance().getCallingCode() != null
                    && !AppSharedPrefs.getInstance().getCallingCode().equalsIgnoreCase("")) {
                navno = AppSharedPrefs.getInstance().getCallingCode() + "-" + AppSharedPrefs.getInstance().getUserMsisdn();
            }
            uiTv_navheaderuserno.setText(navno);
        } else {
            uiTv_navheaderuserno.setVisibility(View.VISIBLE);
            // Unregistered users see the guest label.
            uiTv_navheaderuserno.setText(R.string.guest);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations in onCreate and uiInitialize so the receiver and the
        // listener stop receiving events after destruction.
        unregisterBroadcastReceiver();
        MyLinphoneManager.removeCallStateListener(this);
        // Analytics is fetched again from the app-wide context before the exit event is logged.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyAppContext.getInstance());
        mFirebaseAnalytics.logEvent("App_Exit", null);
        Branch.getInstance().userCompletedAction("App_Exit");
    }


    public void checkNavigationDrawerItems() {
        // Builds the four drawer entries in a fixed order: about, FAQ, invite and language; the
        // adapter receives them by position.
        ArrayList<DrawerItem> drawerItems = new ArrayList<>();
        drawerItems.add(new DrawerItem(getResources().getString(R.string.aboutus), R.drawable.aboutus_menu_icon));
        drawerItems.add(new DrawerItem(getResources().getString(R.string.faq), R.drawable.help_faq_menu_icon));
        drawerItems.add(new DrawerItem(getResources().getString(R.string.invite_friends), R.drawable.share_menu_icon));
        drawerItems.add(new DrawerItem(getResources().getString(R.string.select_lang), R.drawable.language_menu_icon));
        NavigationDrawerAdapter drawerItemAdapter = new NavigationDrawerAdapter(HomeActivity.this, R.layout.layout_navdraweritems, drawerItems);
        mNavList.setAdapter(drawerItemAdapter);
    }

    public void shareAppLink() {
        String link = getResources().getString(R.string.share_app_message);

        // Shares the app message as plain text through the system chooser.
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, link);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(share, getResources().getString(R.string.share_chooser_text)));
    }


    @Override
    public void onUpdatePagerAtPos(int pos) {
        logManager.logsForDebugging(TAG, "onUpdatePagerAtPos :::::" + pos);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs queued fragment transactions before the activity pauses, so state-loss commits made
        // earlier are applied now.
        getSupportFragmentManager().executePendingTransactions();
    }


    /**
     * Used to lock tab switching while other work is in progress; enableTabCLick undoes it, and
     * checkForAllPermission calls that every time.
     */
    public void disableTabCLick() {
        uiBtn_backgroundFragment.setClickable(false);
        uiBtn_voiceFragment.setClickable(false);
    }

    public void enableTabCLick() {
        uiBtn_backgroundFragment.setClickable(true);
        uiBtn_voiceFragment.setClickable(true);
    }

    private void initData() {

        // Refreshes the voice list only when the fragment already exists.
        if (VoiceFragment.getInstance() != null) {
            VoiceFragment.getInstance().updateVoiceList();
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
        logManager.logsForDebugging(TAG, "onStart()");


        // The gift-minutes dialog appears only on the first start with gift minutes stored, and
        // the first-time flag is then cleared so it does not show again.
        if (AppSharedPrefs.getInstance().getIsFirstTime() && !AppSharedPrefs.getInstance().getGiftMinutes().isEmpty()) {

            new DialogFreeMinutes(HomeActivity.this, false).show();
            mFirebaseAnalytics.logEvent(("Free_credits_alert_opened"), null);
            Branch.getInstance().userCompletedAction("Free_credits_alert_opened");
            AppSharedPrefs.getInstance().setIsFirstTime(false);
        }

        // After a language change, the content is fetched again in the new language, the drawer
        // header is refreshed for a deferred login, and the layout is rebuilt. A deferred login
        // alone refreshes the header and refetches, with no connectivity check.
        if (AppHelper.getInstance().isLanguageChange) {
            if (AppHelper.getInstance().isInternetOn()){
                callAppData();
            }

            if (AppHelper.isLoginLater) {
                setNavigationHeader();
                AppHelper.isLoginLater = false;
            }
            updateLanguage();

        } else if (AppHelper.isLoginLater) {
            setNavigationHeader();
            callAppData();
            AppHelper.isLoginLater = false;
        }

        // Because onCreate already logged this event, it is logged here only when the screen comes
        // back after onStop.
        if (!onCreateCalled) {
            Branch.getInstance().userCompletedAction("Home_Screen_Opened");
            mFirebaseAnalytics.logEvent(("Home_Screen_Opened"), null);
        }
    }


    /**
     * Both dialog methods do nothing when the dialog was never created.
     */
    public void showProgressDialog() {
        if (progressDialogCustom != null) {
            logManager.logsForDebugging(TAG, "showProgressDialog()");
            progressDialogCustom.show();
        }
    }

    public void dismiss() {
        if (progressDialogCustom != null) {
            progressDialogCustom.dismiss();
        }
    }

    @Override
    public void onCallStateChanged(MyLinphoneManager.CallState state, String message) {
        logManager.logsForDebugging(TAG, "onCallStateChanged : message :  " + message + " Call State : " + state.toString());
        // Forwards to callStateChanged, which is also public so others can send states to it
        // directly.
        callStateChanged(state, message);
    }


    public void callStateChanged(MyLinphoneManager.CallState state, final String message) {
        logManager.logsForDebugging(TAG, "Current Echo State Changed : " + state.toString() + " message : " + message);
        Branch.getInstance().userCompletedAction("Echo_Test_State::" + state.toString() + "::Message:- " + message);
        // Drives the test call: outgoing init starts the 30-second invite timer, and connect
        // cancels it and turns the speaker on. Pausing, error and end all stop the echo and hang
        // up; only error also reports the message to the server and analytics.
        switch (state) {
            case CallOutgoingInit:
                startInviteTimer();
                break;
            case CallConnected:
                stopInviteTimer();
                VoiceFragment.getInstance().changeEchoState(false);
                MyLinphoneManager.getInstance().enableSpeaker(true);
                break;
            case CallStreamsRunning:
                MyLinphoneManager.getInstance().enableSpeaker(true);
                break;
            case CallPausing:
                stopEcho();
                break;
            case CallPaused:
                stopEcho();
                break;
            case CallResuming:
                MyLinphoneManager.getInstance().enableSpeaker(true);
                break;
            case CallError:
                logManager.logsForDebugging(TAG, "finishing call : callocallerror");

                Bundle callError = new Bundle();
                callError.putString("message", message);
                mFirebaseAnalytics.logEvent("Call_error", callError);
                submitCallError(message);
                stopEcho();
                VoiceFragment.getInstance().resetBottomTestView();
                break;
            case CallReleased:
                logManager.logsForDebugging(TAG, "callStateChanged()--finishing call : CallOCallReleased");
                break;
            case CallEnd:
                logManager.logsForDebugging(TAG, "finishing call : callocallend");
                stopEcho();
                // Resetting the preview is posted to the UI thread because this state may arrive
                // on another thread.
                runOnUiThread(() -> VoiceFragment.getInstance().resetBottomTestView());
                break;
        }
    }

    /**
     * Sends the user id, calling code and error message to the server and logs the same payload as
     * a Branch action.
     */
    private void submitCallError(String message) {
        JsonObject submitCallErrorData = new JsonObject();
        submitCallErrorData.addProperty("uid", AppSharedPrefs.getInstance().getUserId());
        submitCallErrorData.addProperty("message", message);
        submitCallErrorData.addProperty("calling_code", AppSharedPrefs.getInstance().getCallingCode());
        hitSubmitCallErrorApi(submitCallErrorData);
        Branch.getInstance().userCompletedAction("Echo_Call_Error::" + submitCallErrorData);
    }

    private void hitSubmitCallErrorApi(JsonObject submitCallErrorData) {
        Call<JsonObject> call = ApiClient.getClient().create(ApiInterface.class).submitCallError(submitCallErrorData);

        logManager.logsForDebugging(TAG, "submitCallErrorApi: - Request " + submitCallErrorData.toString());


        // The response is ignored; only transport failures are reported, and only to the first
        // analytics helper.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {

            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                appEventAnalytics.apiFailure("submitCallErrorApi: ", t.getMessage());
            }
        });
    }

    private void startInviteTimer() {
        logManager.logsForDebugging(TAG, "start invite timer");

        // Any earlier timer is cancelled first, so only one timeout is pending at a time.
        stopInviteTimer();
        inviteTimer = new Timer();
        // hang up if the call is not connected within 30 seconds
        inviteTimer.schedule(new TimerTask() {
            // Runs on the Timer's own background thread, not the UI thread.
            @Override
            public void run() {
                logManager.logsForDebugging(TAG, "invite timer expired");
                stopEcho();

            }
        }, 30000);
    }

    public void stopEcho() {

        logManager.logsForDebugging(TAG, "stopEcho()-STOPPED");
        // The echo flag is cleared before hanging up, so isEcho reads false once the hang-up
        // starts.
        AppHelper.getInstance().setEcho(false);
        disconnectCall();

    }

    private Timer inviteTimer;

    /**
     * Cancels the invite timer before hanging up, so a timeout cannot fire after the call is
     * already gone.
     */
    public void disconnectCall() {
        stopInviteTimer();
        MyLinphoneManager.getInstance().hangUpAllCall();


    }

    public void stopInviteTimer() {
        logManager.logsForDebugging(TAG, "stopInviteTimer()");

        // Nulling the field after cancel lets the next call and startInviteTimer tell that no
        // timer is pending.
        if (inviteTimer != null) {
            inviteTimer.cancel();
            inviteTimer = null;
        }
    }

    public void openContactScreen() {

        // The voice selection wins over the background one; with neither selected, no screen
        // opens.
        if (AppHelper.getInstance().selectedVoice != null) {
            if (VoiceFragment.getInstance() != null)
                VoiceFragment.getInstance().setBottomVisiblityGone();
            Intent intent = new Intent(HomeActivity.this, ContactActivity.class);
            appEventAnalytics.homeCallClick("voice", AppHelper.getInstance().selectedVoice.getName());
            startActivity(intent);
        } else if (AppHelper.getInstance().selectedbgsound != null) {
            if (BackgroundFragment.getInstance() != null)
                BackgroundFragment.getInstance().setBottomVisiblityGone();
            Intent intent = new Intent(HomeActivity.this, ContactActivity.class);
            appEventAnalytics.homeCallClick("bg", AppHelper.getInstance().selectedbgsound.getName());
            startActivity(intent);
        }

    }

    /**
     * Any running echo test is stopped first and the tabs are re-enabled. On Android 6.0 and
     * newer, only the permissions still missing are requested; when all are granted the contact
     * screen opens at once. Older versions grant permissions at install, so that path skips the
     * check.
     */
    public void checkForAllPermission() {
        if (AppHelper.getInstance().isEcho()) {
            stopEcho();
        }
        getInstance().enableTabCLick();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isGiven = true;
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String s : PERMISSIONS_ALL) {
                if (ActivityCompat.checkSelfPermission(HomeActivity.this, s) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(s);
                    isGiven = false;
                }
            }
            if (isGiven) {
                handleSettingsPermission(true);
            } else {
                ActivityCompat.requestPermissions(HomeActivity.this, listPermissionsNeeded.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            }
        } else {
            readContacts();
            openContactScreen();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An interrupted request returns empty arrays and counts as not granted.
            boolean hasGranted = grantResults.length > 0;
            // Any single denial makes the whole request count as refused.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    hasGranted = false;
                    break;
                }
            }

            /* In case of group permission, if first one is accept and second one is denied, still hasGranted is false */
            if (hasGranted) {
                // Contacts are read on a background thread, so the contact screen may open before
                // the read finishes.
                readContacts();
                openContactScreen();
            } else {
                handleSettingsPermission(false);
            }
        }
    }

    /**
     * Does nothing below Android 6.0; denial shows the snackbar that leads to the app settings.
     */
    private void handleSettingsPermission(boolean permissionGranted) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionGranted) {
                readContacts();
                openContactScreen();
            } else {
                openSnackbar();
            }
        }
    }

    private void readContacts() {
        AsyncTask.execute(() -> {
            logManager.logsForDebugging(TAG, "Read contact from home");
            // The contacts are read only while the cache is empty, so later calls reuse the first
            // result.
            if (ContactManager.getInstance().getAllContact().size() == 0) {
                ContactManager.getInstance().readContacts();
            }
        });
    }

    private void openSnackbar() {
        // The snackbar stays until it is dismissed; its action opens this package's app-details
        // settings page, where the user can grant the denied permissions.
        Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.enable_settings), Snackbar.LENGTH_INDEFINITE).setActionTextColor(getResources().getColor(R.color.colorWhite)).setAction(getResources().getString(R.string.enable), v -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The package URI selects this app's settings page.
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, CODE_SETTINGS_PERMISSION);
        }).show();
    }

    private void opentnc_activity() {
        startActivity(new Intent(HomeActivity.this, TncwebActivity.class));
    }

    private void openprivacypolicy_activity() {
        startActivity(new Intent(this, PrivacyPolicyWebActivity.class));
    }

    @Override
    public void onBackPressed() {
        // While the free-trial overlay is visible, Back closes every activity in this task instead
        // of popping the overlay.
        if (freeTrialFragment !=null && freeTrialFragment.isVisible()) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

}
