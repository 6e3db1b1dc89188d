/*
 * Runs at launch: logs a launch event to Firebase and Branch, then starts a Branch session whose
 * callback stores the link's click flag, page name, type and Android URL in fields and hands that
 * URL to the install referrer client. Each onStart posts one task on a 200 ms delay. That task
 * reports the stored link values to Branch, then picks the next screen from the user state: Intro
 * for NONE, Home or Intro for GUEST depending on a stored flag, and Home otherwise. It then
 * finishes the splash. The link fields are shared between the callback and the delayed task, so
 * the task reports whatever the callback has stored by the time it runs. A separate path handles a
 * permission result: full grant sets the country code, and denial shows a snackbar linking to the
 * app's settings.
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
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.apps.just4laughs.R;
import com.apps.just4laughs.database.JustForLaughsData;
import com.apps.just4laughs.events.AppEventAnalytics;
import com.apps.just4laughs.events.TPartyAnalytics;
import com.apps.just4laughs.helper.ContactManager;
import com.apps.just4laughs.helper.InstallReferrerReceiverNew;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.apps.just4laughs.utils.RuntimePermissionsHelper;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Static reference to the most recently created splash, set in onCreate and returned by
     * getInstance.
     */
    private static SplashActivity instance;
    private final String TAG = "SplashActivity::";
    private AppEventAnalytics appEventAnalytics;
    private TPartyAnalytics tPartyAnalytics;
    private JustForLaughsData justForLaughsData;
    private DebugLogManager logManager;
    /**
     * Delay in milliseconds between onStart and routing to the next screen.
     */
    private static final int SPLASH_TIME_OUT = 200;
    private static final int PERMISSION_REQUEST_CODE = 223;
    private static final int CODE_SETTINGS_PERMISSION = 332;
    private static final String[] PERMISSIONS_ALL = RuntimePermissionsHelper.STR_ARRAY_ALL_NEEDED_PERMISSIONS;
    public Snackbar snackBar;
    private final boolean isFirstTymPermissionAsked = true;
    /**
     * Android URL from the Branch session, passed to initReferrerClient. It stays empty when the
     * session carries no "$android_url".
     */
    private String branch_url = "";
    /**
     * The listener writes this field, page_name and type, and the delayed routing task reads them.
     * If the callback has not run yet, the task sends the defaults, false and empty.
     */
    private boolean branch_click = false;
    private String page_name = "";
    private String type = "";
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Bound to the main looper so the routing task runs on the UI thread. Keeping one handler lets
     * removeCallbacksAndMessages clear earlier posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SplashActivity() {
    }

    private void setInstance(SplashActivity instance) {
        SplashActivity.instance = instance;
    }

    public static SplashActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Registers this activity with MyAppContext before the Firebase call below, which takes
        // its context from MyAppContext.getInstance().
        MyAppContext.setInstance("SplashActivity", this);
        logManager = DebugLogManager.getInstance();
        justForLaughsData = JustForLaughsData.instance();
        appEventAnalytics = AppEventAnalytics.getInstance();
        tPartyAnalytics = TPartyAnalytics.getInstance();

        setInstance(this);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyAppContext.getInstance());
        mFirebaseAnalytics.logEvent("App_Launch", null);

        // Request metadata and the launch action are set on Branch before the session is started
        // on the next line.
        Branch.getInstance().setRequestMetadata("isSAuser", String.valueOf(AppHelper.getInstance().isSAuser));
        Branch.getInstance().userCompletedAction("App_Launch");
        // Starts the Branch session with the launch intent's data URI, or null when there is no
        // intent. The result arrives later in branchReferralInitListener.
        Branch.sessionBuilder(this).withCallback(branchReferralInitListener).withData(getIntent() != null ? getIntent().getData() : null).init();

        Uri uri = getIntent().getData();
        logManager.logsForDebugging(TAG, "data: " + uri);

        JSONObject branchData = new JSONObject();
        try {
            branchData.put("deviceId", AppHelper.getInstance().getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppHelper.getInstance().setCountryCode();
        // Runs on every start. A task still pending from an earlier start is dropped, and the
        // posted task ends by calling finish(), so routing happens once per launch.
        openNormalUserFlow();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void openNormalUserFlow() {
        // A null token removes every pending callback and message on this handler, so only the
        // newest routing task can run.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is folded into the action name, e.g. "clicked_branch_link::false" when
                // no click was reported.
                Branch.getInstance().userCompletedAction("clicked_branch_link::" + branch_click);
                // Empty page name and type are not reported, which covers the case where the
                // session had no such keys.
                if (!page_name.isEmpty()) {
                    Branch.getInstance().userCompletedAction("page_name::" + page_name);
                }
                if (!type.isEmpty()) {
                    Branch.getInstance().userCompletedAction("type::" + type);
                }
                logManager.logsForDebugging(TAG, "User status  : " + AppHelper.getInstance().getUserState());
                if (AppHelper.getInstance().getUserState() == AppHelper.User_State.NONE) {
                    AppHelper.getInstance().setCountryCode();
                    // NONE clears the stored number before setMsisdnwithcountrycode rebuilds the
                    // combined value.
                    AppSharedPrefs.getInstance().setUserMsisdn("");
                    AppSharedPrefs.getInstance().setMsisdnwithcountrycode();
                    Branch.getInstance().setRequestMetadata("Device_Id", AppHelper.getInstance().getDeviceId());
                    // call_id is attached only when the combined value is longer than 5
                    // characters. A 5-character value is skipped, while a 12-character one goes
                    // through convertStringtoBase64.
                    if (!AppSharedPrefs.getInstance().getMsisdnwithcountrycode().isEmpty() && AppSharedPrefs.getInstance().getMsisdnwithcountrycode().length() > 5) {
                        Branch.getInstance().setRequestMetadata("call_id", AppHelper.getInstance().convertStringtoBase64(AppSharedPrefs.getInstance().getMsisdnwithcountrycode()));
                    }
                    startActivity(new Intent(SplashActivity.this, IntroActivity.class));
                } else if (AppHelper.getInstance().getUserState() == AppHelper.User_State.GUEST) {
                    AppHelper.getInstance().setCountryCode();
                    AppSharedPrefs.getInstance().setMsisdnwithcountrycode();
                    Branch.getInstance().setRequestMetadata("Device_Id", AppHelper.getInstance().getDeviceId());
                    if (!AppSharedPrefs.getInstance().getMsisdnwithcountrycode().isEmpty() && AppSharedPrefs.getInstance().getMsisdnwithcountrycode().length() > 5) {
                        Branch.getInstance().setRequestMetadata("call_id", AppHelper.getInstance().convertStringtoBase64(AppSharedPrefs.getInstance().getMsisdnwithcountrycode()));
                    }
                    // A guest goes to Home only when the stored getIsHomeOpen flag is set,
                    // otherwise to Intro.
                    if (AppSharedPrefs.getInstance().getIsHomeOpen()) {
                        startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                    } else {
                        startActivity(new Intent(SplashActivity.this, IntroActivity.class));
                    }
                } else {
                    Branch.getInstance().setRequestMetadata("Device_Id", AppHelper.getInstance().getDeviceId());
                    // For any other state, call_id needs only a non-empty value, with no length
                    // minimum.
                    if (!AppSharedPrefs.getInstance().getMsisdnwithcountrycode().isEmpty()) {
                        Branch.getInstance().setRequestMetadata("call_id", AppHelper.getInstance().convertStringtoBase64(AppSharedPrefs.getInstance().getMsisdnwithcountrycode()));
                    }
                    startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                }
                // Removes the splash from the back stack, so pressing back on the next screen does
                // not return here.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * Runs on AsyncTask's shared background executor. Contacts are read only when ContactManager
     * currently holds none.
     */
    private void readContacts() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                logManager.logsForDebugging(TAG, "Read contact from Splash");
                if (ContactManager.getInstance().getAllContact().size() == 0) {
                    ContactManager.getInstance().readContacts();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent. reInit then lets Branch process the new
        // link through the same listener.
        this.setIntent(intent);
        Branch.sessionBuilder(this).withCallback(branchReferralInitListener).reInit();
    }

    // When readContact Permissions Requested
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Other request codes are ignored. An empty grantResults array skips the loop and leaves
        // permissionsGranted true.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean permissionsGranted = true;

            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }

            if (permissionsGranted) {
                AppHelper.getInstance().setCountryCode();
            } else handleSettingsPermission(permissionsGranted);
        }
    }

    // SnackBar linking to the app settings if Permissions Not Granted
    private void openSnackbar() {
        // LENGTH_INDEFINITE keeps the bar up until it is dismissed or its action is tapped.
        snackBar = Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.enable_settings), Snackbar.LENGTH_INDEFINITE).setActionTextColor(getResources().getColor(R.color.colorWhite));
        snackBar.setAction(getResources().getString(R.string.enable), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The "package:" URI opens this app's details screen. NO_HISTORY and
                // EXCLUDE_FROM_RECENTS keep that screen out of the back stack and the recents
                // list.
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivityForResult(intent, CODE_SETTINGS_PERMISSION);
            }
        });
        snackBar.show();
    }

    private void handleSettingsPermission(boolean permissionsGranted) {
        // Below API 23 nothing happens. Otherwise true reads contacts and false shows the settings
        // snackbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionsGranted) {
                readContacts();
            } else
                openSnackbar();
        }
    }

    /**
     * On success, the keys are read from getLatestReferringParams rather than from linkProperties.
     * Each key is optional, and a missing key keeps the field's earlier value. initReferrerClient
     * runs on success, on a JSON failure and on an error. When linkProperties and error are both
     * null, it does not run.
     */
    private final Branch.BranchReferralInitListener branchReferralInitListener = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(JSONObject linkProperties, BranchError error) {
            if (linkProperties != null) {
                JSONObject sessionParams = Branch.getInstance().getLatestReferringParams();
                DebugLogManager.getInstance().logsForDebugging(TAG, "linkProperties::" + linkProperties + "::" + linkProperties.toString());

                DebugLogManager.getInstance().logsForDebugging(TAG, "sessionParams::" + sessionParams);

                try {
                    // getBoolean or getString can throw JSONException on an unconvertible value.
                    // The catch still starts the referrer client with whatever branch_url holds by
                    // then.
                    if (sessionParams.has("+clicked_branch_link")) {
                        branch_click = sessionParams.getBoolean("+clicked_branch_link");
                        DebugLogManager.getInstance().logsForDebugging(TAG, "clicked_branch_link::" + branch_click);
                    }
                    if (sessionParams.has("Page_name")) {
                        page_name = sessionParams.getString("Page_name");
                        DebugLogManager.getInstance().logsForDebugging(TAG, "page_name::" + page_name);
                    }
                    if (sessionParams.has("type")) {
                        type = sessionParams.getString("type");
                        DebugLogManager.getInstance().logsForDebugging(TAG, "type::" + type);
                    }

                    if (sessionParams.has("$android_url")) {
                        branch_url = sessionParams.getString("$android_url");
                        DebugLogManager.getInstance().logsForDebugging(TAG, "android_url::" + branch_url);
                    }

                    InstallReferrerReceiverNew.getInstance().initReferrerClient(branch_url);

                } catch (JSONException e) {
                    e.printStackTrace();
                    InstallReferrerReceiverNew.getInstance().initReferrerClient(branch_url);
                }
            } else if (error != null) {
                DebugLogManager.getInstance().logsForDebugging(TAG, "error message::" + error.getMessage());
                InstallReferrerReceiverNew.getInstance().initReferrerClient(branch_url);
            }
        }
    };
}
