/*
 * Runs the in-call screen for one outgoing call, whose SIP address is built from the stored app
 * configuration and from the voice or ambience picked before this screen opened. onCreate reads
 * the target from the intent extras, draws the controls greyed out and registers network and
 * phone-state receivers. Each onResume while no call is in progress records a recents entry and
 * asks the server for the balance; the reply either shows a blocking low-credit dialog or places
 * the call through checkCurrentCallAndMakeNew. Call states then arrive through onCallStateChanged
 * and drive the wake lock, the invite timer, the duration chronometer and which controls are
 * enabled. The error and end states lead to finishCall, which clears the shared voice and ambience
 * selections held by AppHelper and returns to the home screen after a delay. A static instance and
 * static speaker, Bluetooth and pause flags let other code reach this screen without a reference.
 */
package com.apps.just4laughs.activities;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.apps.just4laughs.R;
import com.apps.just4laughs.Service.ForgroundNotificationService;
import com.apps.just4laughs.Service.KillNotificationService;
import com.apps.just4laughs.adapter.CallingAdapter;
import com.apps.just4laughs.database.JustForLaughsData;
import com.apps.just4laughs.events.AppEventAnalytics;
import com.apps.just4laughs.events.TPartyAnalytics;
import com.apps.just4laughs.helper.LinphoneMessageParser;
import com.apps.just4laughs.helper.NetworkReceiver;
import com.apps.just4laughs.linphone.MyCallStateChangeListener;
import com.apps.just4laughs.linphone.MyLinphoneManager;
import com.apps.just4laughs.models.Ambiences;
import com.apps.just4laughs.models.Appconfigurations;
import com.apps.just4laughs.models.Message;
import com.apps.just4laughs.models.Recents;
import com.apps.just4laughs.models.Voices;
import com.apps.just4laughs.utils.ApiClient;
import com.apps.just4laughs.utils.ApiInterface;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.branch.referral.Branch;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.crosswall.lib.coverflow.core.CoverTransformer;
import me.crosswall.lib.coverflow.core.PagerContainer;

import org.linphone.BluetoothManager;
import org.linphone.LinphoneManager;
import org.linphone.PhoneStateChangedReceiver;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for the hold, mute, speaker and decline controls, and as the
 * call-state listener that checkCurrentCallAndMakeNew adds to MyLinphoneManager just before
 * dialing and onDestroy removes again.
 */
public class CallingActivity extends AppCompatActivity implements View.OnClickListener, MyCallStateChangeListener{
    private final String TAG = "CallingActivity:::";
    private ImageView hold_btn,  mute_btn;
    /**
     * Static so it can be reached without an instance; every initGUI call overwrites it with the
     * view of the newest screen.
     */
    public static ImageView speaker_btn;
    private LinearLayout uiRlroot;
    private RelativeLayout callDeclineLayout;
    /**
     * Pager page last chosen by the user, starting at 0; the CallConnected branch restores it
     * after re-setting the adapter, and highlightSelectedIcon reads it.
     */
    private int selectedItempos = 0;
    /**
     * One recents record per screen: createCallHistory fills the caller fields and saves it, then
     * updateCallHistory adds the duration to the same object and saves it again.
     */
    private Recents recentCallLog;

    /**
     * Set true just before dialing and false on decline and in finishCall; onResume only fetches
     * the balance and dials while it is false, so coming back to the screen does not place a
     * second call.
     */
    private boolean callIsInProgress=false;
    /**
     * Guards registerCallDurationTimer so the chronometer base is set once; updateCallHistory
     * computes a real duration only when it is true.
     */
    public boolean isCallTimerStarted=false;

    /**
     * Pending 58-second timer from startInviteTimer; stopInviteTimer cancels it and sets it back
     * to null.
     */
    private Timer inviteTimer;
    private boolean isMicMuted = false;
    public String callLogNumber;

    /**
     * Value handed to pauseOrResumeCall by the hold button; it starts true, the CallPaused state
     * sets it to false and CallResuming sets it back to true.
     */
    private boolean isPause = true;
    private Timer callEndTimer;
    /**
     * Delay in milliseconds before leaving after a normal end or error, during which the status
     * text set just before stays on screen; the 1000 below is used for the quick exit that also
     * passes caller extras to the home screen.
     */
    private final int callEndTimeout = 5000;
    private final int callEndTimeoutWithoutWait = 1000;
    /**
     * Notification id cancelled by initNotificationService when the screen is created.
     */
    private static final int INCALL_NOTIF_ID = 2;
    DebugLogManager logManager;
    private AppEventAnalytics appEventAnalytics;
    private TPartyAnalytics tPartyAnalytics;
    public AlertDialog lowCreditsAlertDialog;
    /**
     * Last text the chronometer tick listener read, before it is padded.
     */
    private CharSequence charSequence;
    private ImageView selectedItem;
    /**
     * Reset to false each time createUserAgent runs, matching the recordCall value of 0 sent in
     * the user agent.
     */
    boolean isCallRecordingEnabled = false;
    /**
     * Kept only if reading the PowerManager constant in initVariables throws.
     */
    private int wakeLockLevel = 0x00000020;
    private PowerManager.WakeLock wakeLock;
    /**
     * Static; when a Bluetooth headset is available, a speaker click with this true moves audio to
     * the loudspeaker and clears it.
     */
    public static boolean isUsingBluetooth;
    /**
     * Both lists are loaded once in initVariables; sendDTMFs indexes the voice list by pager
     * position.
     */
    List<Ambiences> mAmbienceList;
    List<Voices> mVoicesList;

    /**
     * Assigned only in setCallingVoiceAdapter, which runs only when a voice with an image is
     * selected, so the CallConnected branch checks it for null.
     */
    ViewPager pager;
    CallingAdapter mCallingAdapter;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Filled from the intent extras; number is appended to the SIP address and sent with analytics
     * events, while name, when non-empty, is preferred for display and history.
     */
    String name;
    String number ;

    /**
     * Set true by the decline button and reset to false by every onResume; read by other code
     * through the getter.
     */
    private boolean calldeclined=false;
    /**
     * Becomes true once updateCallStatusMessage has shown the chronometer; the decline button then
     * takes the five-second finish instead of the one-second one and clears it.
     */
    private boolean calledtimerOn=false;
    /**
     * Static reference to the screen that last ran onCreate, reached through getInstance.
     */
    private static CallingActivity instance;
    /**
     * Toggled by the speaker button and reapplied to the call when it resumes from hold.
     */
    public static boolean isSpeakerEnabled;
    /**
     * Static; set true when the call starts pausing and false when media streams run again.
     */
    public static boolean isPaused;

    //network broadcast
    NetworkReceiver networkChangedReceiver=new NetworkReceiver();

    // phone change broadcast
    PhoneStateChangedReceiver phoneChangedReceiver=new PhoneStateChangedReceiver();


    private void setInstance(CallingActivity inst) {
        instance = inst;
    }

    /**
     * Returns whichever screen last ran onCreate, or null before any has.
     */
    public static CallingActivity getInstance() {
        return instance;
    }


    public boolean isCalldeclined() {
        return calldeclined;
    }

    /**
     * onClick sets this to true when the user declines; onResume sets it back to false.
     */
    public void setCalldeclined(boolean calldeclined) {
        this.calldeclined = calldeclined;
    }

    /**
     * Creates the screen in a fixed order: window flags and layout, singletons and analytics,
     * intent extras, GUI, disabled controls, notification cleanup, receivers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title window feature must be requested before setContentView below, or the
        // platform rejects the request.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
       getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keeps the display on for the whole call; together with the proximity wake lock this lets
        // the sensor, not a timeout, turn the screen off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_calling);

        logManager=DebugLogManager.getInstance();
        appEventAnalytics = AppEventAnalytics.getInstance();
        tPartyAnalytics = TPartyAnalytics.getInstance();


        MyAppContext.setInstance("CallingActivity",this);
        logManager.logsForDebugging(TAG, "onCreate : ");

        //setting Calling activity instance
        setInstance(this);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyAppContext.getInstance());
        mFirebaseAnalytics.logEvent("Calling_Screen_opened",null);
        // Must run before the two callAttempt calls and initGUI, since it is what reads number and
        // name from the intent.
        initVariables();
        appEventAnalytics.callAttempt(number);
        tPartyAnalytics.callAttempt(number);
        Branch.getInstance().userCompletedAction("Calling_Screen_opened");
        initGUI();
        // Mute and hold stay greyed out and without listeners until the CallConnected state
        // enables them.
        enableDisableControls(false);
        // Clears any leftover in-call notification before a new call starts.
        initNotificationService();
        // Receivers registered here are unregistered in onDestroy, so each created screen pairs
        // the two calls once.
        registerNetworkChangedBroadcast();
    }



    /**
     * Called from onResume while no call is in progress; a recents entry is written only when the
     * number is non-null, non-empty and not the literal text null, and without internet only a
     * toast is shown and no call is placed.
     */
    private void getBalance(){

        logManager.logsForDebugging(TAG, "Get Balance request");
        if(number!=null && !number.isEmpty() && !number.equalsIgnoreCase("null"))
        createCallHistory();
        if (AppHelper.getInstance().isInternetOn()) {
            callGetBalance();
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the balance request body: the stored normalized number is Base64 encoded and the
     * calling code gets a leading plus when it lacks one, so a stored code of 44 is sent as +44.
     */
    private void callGetBalance(){

        JsonObject jsonobject=new JsonObject();

        String callingCode = AppSharedPrefs.getInstance().getCallingCode();
        if (!callingCode.startsWith("+")) {
            callingCode = "+"+callingCode;
        }
        String msisdn= AppSharedPrefs.getInstance().getNormalizedNum();
        jsonobject.addProperty("msisdn", AppHelper.getInstance().convertStringtoBase64(msisdn));
        jsonobject.addProperty("calling_code", callingCode);
        hitGetBalance(jsonobject);
    }


    /**
     * Sends the balance check asynchronously; the reply decides whether the call is placed, a
     * low-credit dialog blocks it, or the device-removal dialog is shown.
     */
    private void hitGetBalance(JsonObject getBalancedata){

        ApiInterface apiInterface= ApiClient.getClient().create(ApiInterface.class);
        Call<JsonObject> call = apiInterface.checkBalance(getBalancedata);

        logManager.logsForDebugging(TAG, "checkBalanceApi: - Request " + getBalancedata.toString());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                logManager.logsForDebugging(TAG, "checkBalanceApi: - Response Code" + response.code());

                JsonObject jsonobject=null;
                // Stays empty when the body is null or has no status field, in which case neither
                // branch below runs and no call is placed.
                String status = "";
                if(response.body() != null) {
                    jsonobject = response.body();
                    logManager.logsForDebugging(TAG, "checkBalanceApi: - Response " + response.body().toString());
                    if (jsonobject.has("status")) {
                        status = jsonobject.get("status").getAsString();
                    }
                }
                // On success the alert text is stored before it might be shown; showCreditScreen
                // true opens the blocking dialog, while false or a missing field goes straight to
                // dialing.
                if(status.equalsIgnoreCase("success")){
                    if(jsonobject.has("alertMessage")) {
                        AppSharedPrefs.getInstance().setLowBalanceAlert(jsonobject.get("alertMessage").getAsString());
                    }
                    if(jsonobject.has("showCreditScreen")){
                        if(jsonobject.get("showCreditScreen").getAsBoolean()){
                            showLowCreditsAlert(AppSharedPrefs.getInstance().getLowBalanceAlert());
                        }else {
                            checkCurrentCallAndMakeNew();

                        }
                    }else {
                        checkCurrentCallAndMakeNew();
                    }
                }
                else if (!status.isEmpty() && status.equalsIgnoreCase("remove")) {

                    AppHelper.getInstance().showRemoveDeviceDialog(getString(R.string.device_remove), CallingActivity.this);
                }

            }

            // A network failure still places the call, unlike a reply whose status is not success.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                logManager.logsForDebugging(TAG, "checkBalanceApi: - Response::onFailure");
                appEventAnalytics.apiFailure("checkBalanceApi: ", "" + t.getMessage());
                tPartyAnalytics.apiFailure("checkBalanceApi: ", "" + t.getMessage());
                checkCurrentCallAndMakeNew();
            }
        });
    }


    /**
     * Skips the dialog when there is no text or the activity is already finishing, so no dialog is
     * attached to a window that is going away.
     */
    private void showLowCreditsAlert(String alertMssg) {
        if(alertMssg!=null && !isFinishing()) {
            logManager.logsForDebugging(TAG, "showLowCreditsAlert()::" + alertMssg);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(CallingActivity.this, R.style.LowBalanceAlertDialogStyle));
            // Not cancelable, so the only way out is the recharge button, which leaves this screen
            // without dialing.
            builder.setCancelable(false);
            builder.setMessage(alertMssg);
            builder.setPositiveButton(getResources().getString(R.string.recharge), (di, i) -> {
                openRechargeScreen();
                di.dismiss();
            });
            lowCreditsAlertDialog = builder.create();
            lowCreditsAlertDialog.show();
            // The positive button exists only after show, so its color is set after the dialog is
            // displayed.
            lowCreditsAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
            Branch.getInstance().userCompletedAction("Low_balance_alert_popup");
        }
    }

    /**
     * Finishes this screen after opening recharge, so the pending call is never placed from it.
     */
    private void openRechargeScreen() {

        Branch.getInstance().userCompletedAction("Recharge_opened_via_calling_screen");
        Intent intent = new Intent(CallingActivity.this, RechargeActivity.class);
        startActivity(intent);
        finish();
    }



     /**
      * A selected voice with an image shows the cover-flow pager and builds a voice adapter; a
      * selected ambience with an image shows the single image and hides the pager. When both have
      * images the ambience branch runs second, so the single image stays visible and
      * mCallingAdapter ends as the ambience adapter.
      */
     private void setSelectedItem() {

        Voices voice =AppHelper.getInstance().selectedVoice;
        Ambiences bgSound = AppHelper.getInstance().selectedbgsound;
        if (voice != null && voice.getImage_url() != null && !voice.getImage_url().isEmpty()) {
            Glide.with(this).load(voice.getImage_url()).placeholder(R.drawable.image_default_profile).into(selectedItem);
            mCallingAdapter=new CallingAdapter(this,"voice");
            selectedItem.setVisibility(View.GONE);
            findViewById(R.id.voice_pager_container).setVisibility(View.VISIBLE);
            logManager.logsForDebugging(TAG, "setselectedItem()");
            setCallingVoiceAdapter();

        }
        if (bgSound != null && bgSound.getImage_url() != null && !bgSound.getImage_url().isEmpty()) {
            Glide.with(this).load(bgSound.getImage_url()).placeholder(R.drawable.image_default_profile).into(selectedItem);
            mCallingAdapter=new CallingAdapter(this,"ambience");
            findViewById(R.id.voice_pager_container).setVisibility(View.GONE);
            selectedItem.setVisibility(View.VISIBLE);

        }

    }

    /**
     * ViewPager fires onPageSelected, and so updateIcons, only when this index differs from the
     * current page.
     */
    public void setPagerIndex(int index){
        pager.setCurrentItem(index);
    }

    /**
     * Attaches the voice adapter to the cover-flow pager and to a second pager in the layout, then
     * wires page changes to the shared voice selection.
     */
    private void setCallingVoiceAdapter()
    {
        PagerContainer mContainer = findViewById(R.id.voice_pager_container);
        pager = mContainer.getViewPager();
        logManager.logsForDebugging(TAG, "setCallingVoiceAdapter()");
        pager.setAdapter(mCallingAdapter);
        // An offscreen limit equal to the page count keeps every page built, which lets
        // updateIcons reach each page through getChildAt.
        pager.setOffscreenPageLimit(mCallingAdapter.getCount());


        ViewPager viewPager = findViewById(R.id.activity_callingVp_viewPager);
        viewPager.setAdapter(mCallingAdapter);
        viewPager.setOffscreenPageLimit(mCallingAdapter.getCount());
        // Lets neighbouring pages draw outside the pager bounds so they show beside the centre
        // page.
        pager.setClipChildren(false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                logManager.logsForDebugging(TAG, "onPageSelected"+position);
                List<Voices> list = JustForLaughsData.instance().getAllVoices();
                if (AppHelper.getInstance().selectedVoice != null && AppHelper.getInstance().selectedVoice.getName().equalsIgnoreCase(list.get(position).getName())) {
                    logManager.logsForDebugging(TAG, "onPageSelected" + "no change"+list.get(position).getName());
                } else {
                    AppHelper.getInstance().setSelectedVoice(list.get(position));
                    logManager.logsForDebugging(TAG, "onPageSelected"+list.get(position).getName());
                }
                // Runs even when the voice did not change, so the icons are re-dimmed and the
                // voice code is sent again as DTMF.
                updateIcons(position);

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        pager.setPageTransformer(false, new CoverTransformer(0.3f, 0f, 0f, 0f));
        // Starts on the stored position, which is 0 on first creation.
        pager.setCurrentItem(selectedItempos);
    }

    /**
     * Starts the foreground service each time the screen becomes visible; onDestroy stops it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startFrogroundService();
    }


    private void initVariables() {

        // Marks a call as running in the shared helper until onDestroy clears it.
        AppHelper.getInstance().isRunningCall = true;
        logManager=DebugLogManager.getInstance();
        mVoicesList = JustForLaughsData.instance().getAllVoices();
        mAmbienceList = JustForLaughsData.instance().getAllAmbiences();
        recentCallLog = new Recents();

        // If reading the platform constant fails, the field keeps its initial value.
        try {
            wakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
        } catch (Throwable ignored) {
        }
        // The lock is tagged with the class name; callStateChanged acquires it in the active
        // states and releases it on error or end.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(wakeLockLevel, getLocalClassName());

       // Defaults for a missing bundle; Bundle.getString returns null for an absent key, so these
       // fields can still end up null, which later code checks for.
       name ="";
        number = "";
        callLogNumber = " ";

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            number = bundle.getString("number");
            name = bundle.getString("name");
            callLogNumber = bundle.getString("displaynumber");
            Log.i(TAG, "Contact number : " + number + " Name : " + name + "call Log Number :" + callLogNumber);
        }
    }

    /**
     * Initialize GUI
     */
    private void initGUI() {

        // Looks up the views, shows the selected voice or ambience and the callee, and sets this
        // screen as the listener for every control.
        uiRlroot = findViewById(R.id.calling_screen_layout);
        callDeclineLayout = findViewById(R.id.callDeclineLayout);

        // Dims the screen behind a 0.4-alpha layer until CallConnected hides it.
        findViewById(R.id.trans_layer).setAlpha(0.4f);
        findViewById(R.id.trans_layer).setVisibility(View.VISIBLE);
        selectedItem = findViewById(R.id.selectedItem);
        // Needs selectedItem found on the line above, since it loads the image into that view.
        setSelectedItem();
        hold_btn = findViewById(R.id.callHold);
        hold_btn.setOnClickListener(this);

        speaker_btn = findViewById(R.id.callSpeaker);
        speaker_btn.setOnClickListener(this);

        mute_btn = findViewById(R.id.callMute);
        mute_btn.setOnClickListener(this);

        TextView callerNumberTxt = findViewById(R.id.calling_no);

        ImageView decline_btn = findViewById(R.id.callDecline);
        decline_btn.setOnClickListener(this);
        callDeclineLayout.setOnClickListener(this);

        hold_btn.setClickable(true);
        speaker_btn.setClickable(true);
        mute_btn.setClickable(true);

        // Shows the contact name when there is one, otherwise the raw number.
        if(name!=null && !name.isEmpty())
         callerNumberTxt.setText(name);
        else
         callerNumberTxt.setText(number);

    }

    /**
     * Initialize Notification service
     */
    private void initNotificationService() {
        // Cancels notification id 2 so no stale in-call notification remains.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(INCALL_NOTIF_ID);
    }

    /**
     * finish call
     */
    public void finishCall(final boolean disconnectWithoutWait) {
        // The ambience is read before clearAllSelections nulls the shared selection, so the
        // home-screen extra can still carry its name.
        Ambiences bgAmbience = AppHelper.getInstance().selectedbgsound;
        clearAllSelections();
            // Turns the loudspeaker off for whatever comes after this call.
            MyLinphoneManager.getInstance().enableSpeaker(false);
        logManager.logsForDebugging(TAG, "disconnectCall without wait : " + disconnectWithoutWait);
        // Runs on the UI thread because finishCall is also reached from the invite Timer thread
        // and from call-state callbacks.
        runOnUiThread(() -> {

            uiRlroot.setOnTouchListener(null);

            enableDisableControls(false);
            enableDisableSpeakerDeclineControl(false);
            findViewById(R.id.trans_layer).setAlpha(0.4f);
            findViewById(R.id.trans_layer).setVisibility(View.VISIBLE);
            // Cancels an earlier pending exit, so when finishCall runs twice, for example on
            // decline and again on the end state, only the latest schedule leads to the home
            // screen.
            if (callEndTimer != null) {
                callEndTimer.cancel();
                callEndTimer = null;
            }

            callIsInProgress = false;

            // Stops the invite timer so it cannot call finishCall again later.
            stopInviteTimer();


            // The quick exit leaves after one second and passes callerName, which is the name or
            // else the number, and callerambience, which is an empty string without an ambience;
            // the other path waits five seconds and passes no extras.
            if (disconnectWithoutWait) {
                callEndTimer = new Timer();
                callEndTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        logManager.logsForDebugging(TAG, "finish without Wait");
                        Intent intent = new Intent(CallingActivity.this, HomeActivity.class);
                        finish();
                        if(name!=null && !name.isEmpty())
                        intent.putExtra("callerName",name);
                        else
                         intent.putExtra("callerName",number);
                        if (bgAmbience != null && bgAmbience.getName() != null) {
                          intent.putExtra("callerambience", bgAmbience.getName());
                        } else {
                          intent.putExtra("callerambience", "");
                        }
                        startActivity(intent);
                    }
                }, callEndTimeoutWithoutWait);

            } else {
                callEndTimer = new Timer();
                callEndTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        logManager.logsForDebugging(TAG, "finish after Wait");
                        Intent intent = new Intent(CallingActivity.this, HomeActivity.class);
                        finish();
                        startActivity(intent);
                    }
                }, callEndTimeout);

            }

        });


    }

    /**
     * Greys out or restores the speaker button and the decline area; the loop leaves declinechild
     * as the last child of callDeclineLayout, or null when it has none.
     */
    private void enableDisableSpeakerDeclineControl(boolean enable) {

        logManager.logsForDebugging(TAG, "decline container size" + callDeclineLayout.getChildCount());

        View declinechild=null;

            for (int i = 0; i < callDeclineLayout.getChildCount(); i++) {
                declinechild = callDeclineLayout.getChildAt(i);
            }

        if (!enable) {
            // Removing the listener stops speaker clicks reaching onClick; enabling puts this
            // screen back as the listener.
            speaker_btn.setOnClickListener(null);
            if(declinechild!=null) {
                declinechild.setEnabled(enable);
            }
            speaker_btn.setAlpha((float) 0.5);
            callDeclineLayout.setAlpha((float) 0.5);

        } else {
            speaker_btn.setOnClickListener(this);
            callDeclineLayout.setAlpha((float) 1);
            if(declinechild!=null) {
                declinechild.setEnabled(enable);
            }
        }
    }

    /**
     * Start call invite timer
     */
    private void startInviteTimer() {
        // Starts a 58-second timer (58000 ms) when the outgoing call begins; if CallConnected has
        // not stopped it by then, the screen shows the error text and leaves five seconds later.
        logManager.logsForDebugging(TAG, "start invite timer");
        // Cancels any earlier timer first, so a repeated outgoing-init state does not leave two
        // timers running.
        stopInviteTimer();
        int callInviteTimeout = 58000;
        inviteTimer = new Timer();

        inviteTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                logManager.logsForDebugging(TAG, "invite timer expired");
                updateCallStatusMessage(getString(R.string.error_in_call));
                logManager.logsForDebugging(TAG, "finishing call : invite timer expired");
                finishCall(false);
            }
        }, callInviteTimeout);
    }

    /**
     * stop invite timer
     */
    public void stopInviteTimer() {
        // Can be called repeatedly; after the first call the field is null and the rest are
        // no-ops.
        Log.i(TAG, "stop invite timer");
        if (inviteTimer != null)
        {
            inviteTimer.cancel();
            inviteTimer = null;
        }
    }

    /**
     * Handles the four call controls; mute and hold only get here after CallConnected has enabled
     * them.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.callDecline:
                logManager.logsForDebugging(TAG, "finishing call : callDecline");
                // Decline hangs up every call and marks none in progress before the exit is
                // scheduled.
                setCalldeclined(true);
                MyLinphoneManager.getInstance().hangUpAllCall();
                callIsInProgress = false;

                updateCallStatusMessage(getString(R.string.call_end));
                // When the chronometer has been shown, the screen waits five seconds and the flag
                // is cleared; otherwise it leaves after one second with caller extras for the home
                // screen.
                if (calledtimerOn) {
                    finishCall(false);
                    calledtimerOn=false;
                }
                else
                    finishCall(true);

                Branch.getInstance().userCompletedAction("Call_end_by_user");

                break;

            case R.id.callHold:
                    // The current isPause value decides what the manager does; the paused and
                    // resuming states flip it for the next click.
                    MyLinphoneManager.getInstance().pauseOrResumeCall(isPause);
                break;

            case R.id.callMute:
                Log.i(TAG, "Mute state : " + isMicMuted);
                // The flag is flipped first; the mic stays enabled while it is not muted, and the
                // icon follows the new value.
                isMicMuted = !isMicMuted;
                MyLinphoneManager.getInstance().enableMic(!isMicMuted);
                if (isMicMuted)
                    mute_btn.setImageResource(R.drawable.call_mute_active);
                else
                    mute_btn.setImageResource(R.drawable.call_mute);
                break;

            case R.id.callSpeaker:
                // With a Bluetooth headset available the button switches between headset and
                // loudspeaker: from Bluetooth it enables the loudspeaker and lights the icon,
                // otherwise it marks the speaker off and routes audio to the headset without
                // changing the icon.
                if (BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
                    Log.i(TAG, "click speaker : isBluetoothHeadsetAvailable" + BluetoothManager.getInstance().isBluetoothHeadsetAvailable());
                    if (isUsingBluetooth) {
                        logManager.logsForDebugging(TAG, "click speaker : isUsingBluetooth : " + isUsingBluetooth);
                        isUsingBluetooth = false;
                        isSpeakerEnabled = true;
                        logManager.logsForDebugging(TAG, "click speaker : enabling speaker : ");
                        MyLinphoneManager.getInstance().enableSpeaker(isSpeakerEnabled);
                        speaker_btn.setImageResource(R.drawable.call_speaker_active);
                    } else {
                        isSpeakerEnabled = false;
                        logManager.logsForDebugging(TAG, "click speaker : enabling bluetooth : ");
                        BluetoothManager.getInstance().routeAudioToBluetooth();
                    }
                } else {
                    // Without a headset the button is a plain loudspeaker toggle whose icon
                    // follows the new state.
                    Log.i(TAG, "Speaker state : " + isSpeakerEnabled);
                    isSpeakerEnabled = !isSpeakerEnabled;
                    MyLinphoneManager.getInstance().enableSpeaker(isSpeakerEnabled);
                    if (isSpeakerEnabled)
                        speaker_btn.setImageResource(R.drawable.call_speaker_active);
                    else
                        speaker_btn.setImageResource(R.drawable.call_speaker);
                }
                break;

            default:
                break;
        }
    }

 @Override
    protected void onStop()
 {
     logManager.logsForDebugging(TAG, "onStop : ");
     super.onStop();
 }

        @Override
    protected void onPause()
        {
            super.onPause();
        }


    /**
     * Each resume binds the kill-notification service and clears the declined flag; only a resume
     * with no call in progress goes on to the balance check and dialing.
     */
    @Override
    protected void onResume() {
        super.onResume();
         startKillNotiService();

        logManager.logsForDebugging(TAG, "onResume : " );

        setCalldeclined(false);
        if (!callIsInProgress) {
            getBalance();
        }
    }


    /**
     * Call State Changed event
     *
     * @param state    - Linphone Call State
     * @param message- Call State Message
     */
    public void callStateChanged( final MyLinphoneManager.CallState state,final String message) {
        // Maps each state the call reaches onto the screen: wake lock, timers, controls, status
        // text, history and finishing.
        logManager.logsForDebugging(TAG, "callStateChanged : " + state.toString() + " message : " + message);
        // Notification handling runs before the state-specific work below.
        refreshCallStateIcons(state);
        Branch.getInstance().userCompletedAction("Call_State::"+state.toString()+"::Message:- "+message);
        switch (state){

             case CallOutgoingInit:
                 startInviteTimer();

                 // The wake lock counts acquires by default, so the isHeld check keeps one acquire
                 // outstanding and a single release frees it.
                 if (!wakeLock.isHeld())
                 wakeLock.acquire();
                 break;

            case CallOutgoingRinging:

                if (!wakeLock.isHeld())
                    wakeLock.acquire();

                break;

            // On connect, analytics are sent, then on the UI thread the dim layer is hidden, the
            // pager adapter is re-set with the stored page, the invite timer is stopped, mute and
            // hold are enabled and the duration timer starts.
            case CallConnected:

                appEventAnalytics.callConnected(number);
                tPartyAnalytics.callConnected(number);

                runOnUiThread(() -> {
                    findViewById(R.id.trans_layer).setVisibility(View.GONE);

                    if (pager != null) {
                        logManager.logsForDebugging(TAG, "setselectedItem()");
                        pager.setAdapter(mCallingAdapter);
                        pager.setCurrentItem(selectedItempos);
                    }

                    stopInviteTimer();
                    enableDisableControls(true);
                    registerCallDurationTimer();
                });

                if (!wakeLock.isHeld())
                    wakeLock.acquire();

                break;

            case CallStreamsRunning:
                isPaused = false;
                logManager.logsForDebugging(TAG, "streams running");
                if (!wakeLock.isHeld())
                    wakeLock.acquire();
                break;

            // Pausing marks the call paused, lights the hold icon and shows the on-hold text,
            // which updateCallStatusMessage shows unchanged because it matches its own string.
            case CallPausing:
                if (!wakeLock.isHeld())
                    wakeLock.acquire();
                isPaused = true;
                hold_btn.setImageResource(R.drawable.call_hold_active);
                updateCallStatusMessage(getString(R.string.on_hold));
                break;

            // After the pause completes, isPause becomes false so the next hold click passes
            // false.
            case CallPaused:
                if (!wakeLock.isHeld())
                    wakeLock.acquire();
                isPause = false;
                hold_btn.setImageResource(R.drawable.call_hold_active);
                break;

            // Resuming sets isPause back to true, clears the status text so the chronometer shows
            // again, restores the stored speaker state and resets the hold icon.
            case CallResuming:
                if (!wakeLock.isHeld())
                    wakeLock.acquire();
                isPause = true;
                updateCallStatusMessage("");
                MyLinphoneManager.getInstance().enableSpeaker(isSpeakerEnabled);
                hold_btn.setImageResource(R.drawable.call_hold);
                break;

            // An error releases the wake lock, shows the mapped status, saves the duration,
            // schedules the five-second exit and reports the message to analytics and the server.
            case CallError: {
                mFirebaseAnalytics.logEvent("Call_error :"+message,null);
                logManager.logsForDebugging(TAG, "finishing call : callocallerror");
                 if (wakeLock.isHeld())
                    wakeLock.release();
                 updateCallStatusMessage(message);
                 updateCallHistory();
                finishCall(false);
                submitCallError(message);
                break;
             }
            // A normal end does the same without reporting; the history is saved before finishCall
            // so the chronometer is read while the call still counts as running.
            case CallEnd: {
                logManager.logsForDebugging(TAG, "finishing call : callocallend");
                if (wakeLock.isHeld())
                    wakeLock.release();
                updateCallHistory();
                updateCallStatusMessage(message);
                finishCall(false);
                break;
            }
            case CallIdle:
                break;

            default:
                break;
        }

    }

    /**
     * Reports a call error with the user id, the raw message and the stored calling code, which is
     * sent here without the plus added for the balance check.
     */
    private void submitCallError(String message) {
        JsonObject jsonobject = new JsonObject();
        jsonobject.addProperty("uid", AppSharedPrefs.getInstance().getUserId());
        jsonobject.addProperty("message",message);
        jsonobject.addProperty("calling_code", AppSharedPrefs.getInstance().getCallingCode());

        appEventAnalytics.callError(number,message);
        tPartyAnalytics.callError(number,message);
        hitSubmitCallErrorApi(jsonobject);
    }

    /**
     * Fire-and-forget: a reply is ignored and only a failure is logged to analytics.
     */
    private void hitSubmitCallErrorApi(JsonObject submitCallErrorData) {

        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<JsonObject> call = apiInterface.submitCallError(submitCallErrorData);
        logManager.logsForDebugging(TAG, "submitCallErrorApi: - Request " + submitCallErrorData.toString());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                appEventAnalytics.apiFailure("submitCallErrorApi: ", "" + t.getMessage());
                tPartyAnalytics.apiFailure("submitCallErrorApi: submitCallErrorData.toString()-", "" + t.getMessage());
            }
        });
    }


    /**
     * Update recent call history
     */
    private void updateCallHistory() {
        // Sets the helper flag, then stores the call length as text in the recents record, or 0
        // when the timer never started or nothing elapsed.
        AppHelper.setFromCallingActivity(true);
        if (isCallTimerStarted) {
            Chronometer chronometer = findViewById(R.id.callTimer);
            // Elapsed time is the gap between now and the chronometer base set when the call
            // connected.
            long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
            logManager.logsForDebugging(TAG, "elapsed millis::" + elapsedMillis);

            if (elapsedMillis > 0) {
                // Seconds left over after whole minutes: for 125000 ms the minutes are 2 and the
                // seconds are 125 minus 120, that is 5, giving 2 mins 5 secs.
                long seconds = java.util.concurrent.TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) - java.util.concurrent.TimeUnit.MINUTES.toSeconds(java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(elapsedMillis));
                long minuts = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);

                if (minuts != 0 && seconds != 0) {
                    recentCallLog.setDuration(minuts+" mins "+seconds+" secs");
                } else if (minuts == 0) {
                    recentCallLog.setDuration(seconds + " secs");
                } else {
                    recentCallLog.setDuration(minuts + " mins");
                }
            } else {
                recentCallLog.setDuration("0");
            }
        } else {
            recentCallLog.setDuration("0");
        }
        logManager.logsForDebugging(TAG, "reached end");
        JustForLaughsData.instance().setRecent(recentCallLog);


    }


    /**
     * Fills the recents record as soon as the screen resumes, so an entry exists even if the call
     * never connects: timestamp in seconds, the display number as msisdn, the name or else the
     * display number as user name, a yyyy/MM/dd date and the locale's short time.
     */
    private void createCallHistory() {

        String timeStamp = Long.toString(System.currentTimeMillis()/1000);
        recentCallLog.setDemoCall(false);
        recentCallLog.setMsisdn(callLogNumber);
        recentCallLog.setCallLogId("");
        if (name != null && !name.isEmpty()) {
            recentCallLog.setUserName(name);
        }else {
            recentCallLog.setUserName(callLogNumber);
        }
        SimpleDateFormat formatdate = new SimpleDateFormat("yyyy/MM/dd");
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        Date date = new Date();
        String createdDate = formatdate.format(date);
        String callTime = timeFormat.format(date);

        recentCallLog.setCreatedDate(createdDate);
        recentCallLog.setCallTime(callTime);
        recentCallLog.setTimeStamp(timeStamp);
        JustForLaughsData.instance().setRecent(recentCallLog);


    }




    /**
     * Narrows call states to the three icon states setIncallIcon handles: streams running counts
     * as resuming and idle counts as connected, and any other state does nothing.
     */
    private void refreshCallStateIcons(MyLinphoneManager.CallState state) {
        switch (state) {
            case CallConnected:
                setIncallIcon(MyLinphoneManager.CallState.CallConnected);
                break;

            case CallStreamsRunning:
                setIncallIcon(MyLinphoneManager.CallState.CallResuming);
                break;

            case CallPaused:

                setIncallIcon(MyLinphoneManager.CallState.CallPaused);
                break;

            case CallResuming:
                setIncallIcon(MyLinphoneManager.CallState.CallResuming);
                break;

            case CallEnd:
                setIncallIcon(MyLinphoneManager.CallState.CallEnd);
                break;

            case CallIdle:
                setIncallIcon(MyLinphoneManager.CallState.CallConnected);
                break;

            default:
                break;
        }

    }

    /**
     * Set In call
     */
    private synchronized void setIncallIcon(MyLinphoneManager.CallState state) {
        // Connected, paused and resuming each lead to showNotification; every other state is
        // ignored.
        switch (state) {

            case CallConnected:
                showNotification();
                break;

            case CallPaused:
                showNotification();
                break;

            case CallResuming:
                showNotification();
                break;

            default:
                break;
        }

    }

    /**
     * Show Notification
     */
    private void showNotification() {
        // Only writes a log line.
        Log.i(TAG, "showing incall notification");
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the binding is undone in
     * onDestroy.
     */
    private void startKillNotiService(){
        Intent intent = new Intent(this, KillNotificationService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);


    }



    /**
     * Once bound, the service is also started with startService, which keeps it running after the
     * binding is released.
     */
    final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            KillNotificationService.KillBinder b = (KillNotificationService.KillBinder) binder;
            b.service.startService(new Intent(CallingActivity.this, KillNotificationService.class));
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            logManager.logsForDebugging(TAG, "service disconnected");
        }
    };


    /**
     * Check and Place a call
     */
    public void checkCurrentCallAndMakeNew() {
        // Places the call when the SIP service is ready, no call is in progress and the stored
        // configuration has a server address and port; each refusal sets a status message and
        // schedules an exit.
        logManager.logsForDebugging(TAG, "Initiate call");
        if (MyLinphoneManager.getInstance().isServiceReady()) {

            if (!callIsInProgress) {

                if (number != null && !number.isEmpty() && !number.equalsIgnoreCase("null")) {
                }

                // The app configuration is stored as JSON text and parsed here each time; a
                // missing configuration, server IP or port refuses the call with the one-second
                // exit.
                Gson gson = new Gson();
                Appconfigurations appConfig = gson.fromJson(AppSharedPrefs.getInstance().getAppConfiguration(), Appconfigurations.class);
                if (appConfig == null || appConfig.getCalling_server_ip() == null || appConfig.getCalling_server_port() == null) {
                    logManager.logsForDebugging(TAG, "finishing call : call not allowed");
                    updateCallStatusMessage("Call not allowed");
                    finishCall(true);
                } else {
                    // The listener is added before dialing so the first states of the new call
                    // reach this screen.
                    MyLinphoneManager.addCallStateListener(this);
                    // The user agent is built from the current voice and ambience selection, which
                    // finishCall later clears.
                    MyLinphoneManager.getInstance().setUserAgent(createUserAgent());
                    // Marked in progress before dialing, so a later onResume does not start
                    // another balance check.
                    callIsInProgress = true;
                    AppHelper.getInstance().isClearSelection = true;

                    Voices voice = AppHelper.getInstance().selectedVoice;
                    Ambiences ambience = AppHelper.getInstance().selectedbgsound;
                    // A voice call joins the configured code, the voice code and the number before
                    // the server address; codes 11 and 22 with number 5551234 give
                    // sip:11225551234@ followed by the server IP and port. Without that configured
                    // code the prank code plus the number is used instead.
                    if (voice != null && voice.getShort_code() != null) {
                        if (appConfig.getHmp_short_code() != null) {
                            String voiceShortCode = voice.getShort_code();
                            String jlShortCode = appConfig.getHmp_short_code();
                            String address = "sip:" + jlShortCode + voiceShortCode + number + "@" + appConfig.getCalling_server_ip() + ":" + appConfig.getCalling_server_port();
                            logManager.logsForDebugging(TAG, "voice address-" + address);
                            MyLinphoneManager.getInstance().makeCall(address);
                            // Goes through the idle mapping, which setIncallIcon treats as
                            // connected.
                            refreshCallStateIcons(MyLinphoneManager.CallState.CallIdle);
                        } else if (appConfig.getPrank_short_code() != null) {
                            String address = "sip:" + appConfig.getPrank_short_code() + number + "@" + appConfig.getCalling_server_ip() + ":" + appConfig.getCalling_server_port();
                            MyLinphoneManager.getInstance().makeCall(address);
                            refreshCallStateIcons(MyLinphoneManager.CallState.CallIdle);
                        } else {
                            logManager.logsForDebugging(TAG, "finishing call : short code = null");
                            updateCallStatusMessage("Call not allowed");
                            finishCall(true);
                        }

                    } else if (ambience != null && ambience.getShort_code() != null) {
                        logManager.logsForDebugging(TAG, "background call" + ambience.getShort_code() + " check-" + appConfig.getPrank_short_code());
                        if (appConfig.getPrank_short_code() == null) {
                            logManager.logsForDebugging(TAG, "finishing call : short code = null");
                            updateCallStatusMessage("Call not allowed");
                            finishCall(true);
                        } else {
                            String address = "sip:" + appConfig.getPrank_short_code() + number + "@" + appConfig.getCalling_server_ip() + ":" + appConfig.getCalling_server_port();
                            MyLinphoneManager.getInstance().makeCall(address);
                            refreshCallStateIcons(MyLinphoneManager.CallState.CallIdle);
                        }

                    }

                }

            } else {
                // Reached when a call is already in progress; the screen shows the busy text and
                // leaves after five seconds.
                logManager.logsForDebugging(TAG, "finishing call : busy here");
                updateCallStatusMessage("Busy here");
                finishCall(false);
            }
        } else {
            // The SIP service is not ready: the error is reported to analytics and the screen
            // leaves after one second.
            logManager.logsForDebugging(TAG, "finishing call : service unavailable");
            appEventAnalytics.callError(number,"service unavailable");
            tPartyAnalytics.callError(number,"service unavailable");
            updateCallStatusMessage(getString(R.string.service_unavailable));
            finishCall(true);
        }
    }

    /**
     * Clears the shared selection so the next call starts with no voice or ambience.
     */
    private void clearAllSelections() {
        AppHelper.getInstance().setSelectedVoice(null);
        AppHelper.getInstance().setSelectedBackgroundSound(null);
    }


    /**
     * Collects call metadata into a map and returns it as JSON: platform, network class, country
     * code without plus, fixed jl of 1, the voice and ambience codes when present, and fixed 0 for
     * guestUser, recordCall and hideCLI.
     */
    public String createUserAgent() {

        HashMap<String, Object> map = new HashMap<>();

        String networkTypeStr = AppHelper.getInstance().getNetworkClass(this);

        map.put("user", "ANDROID");
        map.put("n_type", networkTypeStr);
        map.put("ccode", AppHelper.getInstance().getCountryCodeWithoutPlus());
        map.put("jl", 1);

         if (AppHelper.getInstance().selectedVoice != null && AppHelper.getInstance().selectedVoice.getCode() != null) {
            map.put("voice", AppHelper.getInstance().selectedVoice.getCode());
            logManager.logsForDebugging(TAG, "voice data:" + AppHelper.getInstance().selectedVoice.getCode() + ":" + AppHelper.getInstance().selectedVoice.getName());
        }
        if (AppHelper.getInstance().selectedbgsound != null ) {

            if (AppHelper.getInstance().selectedbgsound.getCode() != null)
            {
                map.put("ambience", AppHelper.getInstance().selectedbgsound.getCode());

            }
            if (AppHelper.getInstance().selectedbgsound.getAudioUrl() != null && !AppHelper.getInstance().selectedbgsound.getAudioUrl().isEmpty())
            {
                logManager.logsForDebugging(TAG, "-url-" + AppHelper.getInstance().selectedbgsound.getAudioUrl());
                String audioUrl = AppHelper.getInstance().selectedbgsound.getAudioUrl();
                // pfname is the file name after the last slash of the audio URL, so a URL ending
                // in /sounds/rain.mp3 gives rain.mp3; a URL with no slash is sent whole because
                // lastIndexOf returns -1.
                map.put("pfname", audioUrl.substring(audioUrl.lastIndexOf('/') + 1));
            }
        }

        map.put("guestUser", 0);
        map.put("recordCall", 0);
        isCallRecordingEnabled = false;
        map.put("hideCLI", 0);

        logManager.logsForDebugging(TAG, "createUserAgent()::" + map);

        return AppHelper.getInstance().hashmaptoJSON(map);
    }


    /**
     * Enable or disable controls
     *
     */

    private void enableDisableControls(boolean enable) {

            // Only the mute and hold controls are switched here; the speaker and decline controls
            // have their own method.
            enableDisableCallControls(enable);

    }

    /**
     * Enable or disable ongoing call controls
     *
     */

    private void enableDisableCallControls(boolean enable) {

        // Disabling greys mute and hold to half alpha and removes their listeners; enabling
        // restores full alpha and this screen as their listener.
        if (!enable) {
            mute_btn.setClickable(enable);
            hold_btn.setClickable(enable);
            mute_btn.setAlpha((float) 0.5);
            hold_btn.setAlpha((float) 0.5);

            mute_btn.setOnClickListener(null);
            hold_btn.setOnClickListener(null);

        } else {
            mute_btn.setClickable(enable);
            hold_btn.setClickable(enable);
            mute_btn.setAlpha((float) 1);
            hold_btn.setAlpha((float) 1);

            mute_btn.setOnClickListener(this);
            hold_btn.setOnClickListener(this);

        }
    }


    /**
     * Update Call status
     *
     * @param message- call message
     */
    private void updateCallStatusMessage(final String message) {
        // Turns a call message into the status line on the UI thread; a non-empty status hides the
        // chronometer and shows the text, an empty one hides the text, shows the chronometer and
        // sets calledtimerOn.
        logManager.logsForDebugging(TAG, "updateCallStatusMessage : " + message);


        runOnUiThread(() -> {
            findViewById(R.id.calling_txt).setVisibility(View.VISIBLE);
            Chronometer chronometer = findViewById(R.id.callTimer);
            // Any non-empty message that matches none of the phrases below shows the generic
            // call-error text.
            String status = getString(R.string.error_in_call);
            if (message != null && message.length() > 0) {
                // Matching uses case-sensitive contains and the first match wins, so a message
                // containing Busy Here shows User Busy, and pause or resume messages clear the
                // status.
                if (message.contains("Pausing call")||message.contains("Call paused")||message.contains("Resuming"))
                {
                    status ="";
                }
                else if(message.contains("Service Unavailable")||message.contains(getString(R.string.on_hold)))
                {
                    status = message;
                }
                else if(message.contains("User Busy")||message.contains("Busy Here"))
                {
                    status = "User Busy";
                }
                else if (message.contains("Call declined")){
                    status = getString(R.string.no_answer);
                }

                else if (message.contains("Temporarily not available")||message.contains("Temporarily unavailable"))
                {
                    status = getString(R.string.usr_not_avail);
                }
                else if (message.contains("Not Found")){
                    status = getString(R.string.no_incorrect);
                }
                else if (message.contains("Not Implemented")||message.contains("Not Allowed")){
                    status = getString(R.string.international_calls_not_allowed);
                }
                else if (message.contains("Network is unreachable")){
                    status = getString(R.string.nw_unreachable);
                }

            } else {
                // A null or empty message clears the status, which is how the resuming state
                // brings the chronometer back.
                status = "";
            }
            if (status != null && status.length() > 0) {
                if (chronometer != null)
                {
                    chronometer.setVisibility(View.GONE);
                }
                logManager.logsForDebugging(TAG, "updateCallStatusMessage 2: " + message);
                findViewById(R.id.calling_txt).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.calling_txt)).setText(status);
            } else {
                findViewById(R.id.calling_txt).setVisibility(View.GONE);
                if (chronometer != null) {
                    calledtimerOn = true;
                    chronometer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Register call duration timer
     */
    private void registerCallDurationTimer() {
        // Starts the duration chronometer once per screen, hiding the status text and setting the
        // base to now.
        logManager.logsForDebugging(TAG, "registerCallDurationTimer : isOutgoing : " + "---");

        if (!isCallTimerStarted) {

            logManager.logsForDebugging(TAG, "Start Call timer");
            Chronometer mChronometer = findViewById(R.id.callTimer);
            if (mChronometer != null)
                mChronometer.setVisibility(View.VISIBLE);

            findViewById(R.id.calling_txt).setVisibility(View.GONE);
            isCallTimerStarted = true;
            if (mChronometer != null) {

                // Pads the chronometer's own text to HH:MM:SS: 1:05 (length 4) becomes 00:01:05,
                // 12:34 (length 5) becomes 00:12:34, and 1:02:03 (length 7) becomes 01:02:03.
                mChronometer.setOnChronometerTickListener(chronometer -> {
                    charSequence = chronometer.getText();
                    if (charSequence.length() == 4)
                        chronometer.setText(String.format("00:0%s", charSequence));
                    else if (charSequence.length() == 5)
                        chronometer.setText(String.format("00:%s", charSequence));
                    else if (charSequence.length() == 7)
                        chronometer.setText(String.format("0%s", charSequence));

                });
                mChronometer.setBase(SystemClock.elapsedRealtime());
                mChronometer.start();
            }

        }
    }


    /**
     * Tears down everything onCreate and onResume set up: the running-call flag, the foreground
     * service, the call listener, the service binding and both receivers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "CallingActivity onDestroy : ");
        AppHelper.getInstance().isRunningCall = false;
        stopForgroundService();
        // Hangs up every call so no call outlives this screen, whose states no longer reach it.
        MyLinphoneManager.getInstance().hangUpAllCall();
        MyLinphoneManager.removeCallStateListener(this);
        unbindService(mConnection);

        unregisterBroadcostReceiver();

    }

    /**
     * Listener entry point from MyLinphoneManager; it only logs and hands the state to
     * callStateChanged.
     */
    @Override
    public void onCallStateChanged(final MyLinphoneManager.CallState state, String message) {
        logManager.logsForDebugging(TAG, " onCallStateChanged : message :  " + message + " Call State : " + state.toString());
        callStateChanged(state, message);
    }

    /**
     * Parses an in-call text message and stores the result in the shared helper; a null message is
     * ignored.
     */
    @Override
    public void onMessageReceived(String messasge) {
        if (messasge != null) {
            logManager.logsForDebugging(TAG, " onMessageReceived : message : " + messasge);
            LinphoneMessageParser parser = new LinphoneMessageParser();
            Message message = parser.parseMessage(messasge);
            AppHelper.getInstance().setCallMessage(message);
        }
    }

    /**
     * Remembers the chosen page, then 30 ms later dims every other pager child to 0.2 alpha, shows
     * the chosen one at full alpha and sends that voice's code as DTMF; nothing happens if no
     * child exists at that index.
     */
    public void updateIcons(final int position){
        selectedItempos =position;
        logManager.logsForDebugging(TAG, "check update icons called");

        pager.postDelayed(() -> {

            if(pager!=null && pager.getChildAt(position)!=null) {
                for (int i = 0; i < pager.getChildCount(); i++) {
                    if (position != i) {
                        pager.getChildAt(i).setAlpha((float)0.2);
                    }
                    if (position == i) {
                        pager.getChildAt(position).setAlpha(1);
                        logManager.logsForDebugging(TAG, "calling voice pos-" + position);
                        sendDTMFs(position);
                    }
                }
            }

        },30);

    }



    /**
     * Same highlighting as updateIcons for the stored page, posted without delay and without
     * sending DTMF.
     */
    public void highlightSelectedIcon(){

        logManager.logsForDebugging(TAG, "highlightSelectedIcon");
        pager.post(() -> {
            if(pager!=null && pager.getChildAt(selectedItempos)!=null) {

                for (int i = 0; i < pager.getChildCount(); i++) {
                    if (selectedItempos != i) {
                        pager.getChildAt(i).setAlpha((float) 0.2);
                    }
                    if (selectedItempos == i) {
                        pager.getChildAt(selectedItempos).setAlpha(1);
                        logManager.logsForDebugging(TAG, "highlightSelectedIcon -" + selectedItempos);
                    }
                }
            }

        });

    }

    /**
     * Sends the voice at a pager position as DTMF only while the SIP core exists; short code 7 is
     * sent as b7#, and an empty voice list sends an empty string.
     */
    public void sendDTMFs(int pos) {

        if (LinphoneManager.isInstanciated()) {
            String shortcode = "";
            if (mVoicesList != null && mVoicesList.size() > 0) {
                shortcode = "b" + mVoicesList.get(pos).getShort_code() + "#";
            }
            logManager.logsForDebugging(TAG,  "sendDTMFs()" + shortcode);
            MyLinphoneManager.getInstance().sendDtmfs(shortcode);
        }
    }

    /**
     * Stops the foreground service started in onStart.
     */
    private void stopForgroundService(){
        Intent serviceIntent = new Intent(this, ForgroundNotificationService.class);
        stopService(serviceIntent);
    }
    /**
     * Marks the service request with inputExtra set to inCall; ContextCompat starts it as a
     * foreground service where the platform requires that.
     */
    private void startFrogroundService(){

        Intent serviceIntent = new Intent(this, ForgroundNotificationService.class);
        serviceIntent.putExtra("inputExtra", "inCall");
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    //Register Network and Phone call state change Broadcast
    private void registerNetworkChangedBroadcast(){
        // Listens for connectivity changes and for phone-state and new-outgoing-call broadcasts
        // while the screen exists.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangedReceiver , intentFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        registerReceiver(phoneChangedReceiver , filter);
    }

    /**
     * Must match the registrations made in onCreate; it runs once, from onDestroy.
     */
    private void unregisterBroadcostReceiver(){
        unregisterReceiver(networkChangedReceiver);
        unregisterReceiver(phoneChangedReceiver);
    }

}
