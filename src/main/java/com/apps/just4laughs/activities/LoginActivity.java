/*
 * Runs the phone-number login screen. On creation it sends an app flow request carrying the SIM's
 * MCC and MNC and the stored country code to learn the OTP vendor, starts the SIP library and
 * builds the UI. The user picks a country from a flag spinner and types a number, and the verify
 * button only gets a click listener once the text is longer than six characters. Verify requests
 * an OTP directly, or, when the stored vendor is empty, sets showDialog so that the app flow
 * response makes the OTP request. The OTP response is saved to shared preferences and leads to the
 * home screen when it carries a userId, otherwise to the OTP screen.
 */
package com.apps.just4laughs.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.apps.just4laughs.R;
import com.apps.just4laughs.adapter.CountryFlagsAdapter;
import com.apps.just4laughs.database.JustForLaughsData;
import com.apps.just4laughs.dialogs.DialogLanguageSelection;
import com.apps.just4laughs.events.AppEventAnalytics;
import com.apps.just4laughs.events.TPartyAnalytics;
import com.apps.just4laughs.helper.UserAccountConfiguration;
import com.apps.just4laughs.linphone.MyLinphoneManager;
import com.apps.just4laughs.models.Ambiences;
import com.apps.just4laughs.models.Appconfigurations;
import com.apps.just4laughs.models.Country;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.branch.referral.Branch;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Field and method names looked up by reflection in showPopup to reach the PopupMenu's inner
     * helper and make it draw item icons.
     */
    private static final String POPUP_CONSTANT = "mPopup";
    private static final String POPUP_FORCE_SHOW_ICON = "setForceShowIcon";
    private static final String TAG = "LoginActivity::";

    private AppCompatEditText uiet_number;
    /**
     * msisdn is the typed number after AppHelper.removeZero, refreshed on every text change;
     * countryCode is the spinner's code with any '+' removed.
     */
    private String msisdn, countryCode;
    private AppCompatTextView uitv_ccode;
    /**
     * Built once in uiInitialize and kept across language changes; showPopup builds and shows its
     * own local menu instead of this one.
     */
    private PopupMenu popupMenu;
    private ProgressDialogCustom progressDialogCustom;
    private DebugLogManager logManager;
    private Gson gson;
    private JustForLaughsData justForLaughsData;
    private AppEventAnalytics appEventAnalytics;
    private TPartyAnalytics tPartyAnalytics;
    /**
     * True only while a verify click waits for the app flow call to supply the OTP vendor; it
     * gates both the progress bar in callAppFlow and the follow-up OTP request in the app flow
     * response.
     */
    private boolean showDialog = false;
    private Spinner country_flags_spinner;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FrameLayout ui_fllogin;
    private LinearLayout uillspinnerLayout;
    private AppCompatButton uibtnverify;
    private ImageView uiToolbarBack;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        logManager = DebugLogManager.getInstance();
        progressDialogCustom = new ProgressDialogCustom(this);
        // Registers this activity with MyAppContext under the key "LoginActivity"; the next line
        // then takes its context from MyAppContext.
        MyAppContext.setInstance("LoginActivity", this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyAppContext.getInstance());
        mFirebaseAnalytics.logEvent("Login_Screen_Opened", null);
        justForLaughsData = JustForLaughsData.instance();
        gson = new Gson();
        appEventAnalytics = AppEventAnalytics.getInstance();
        tPartyAnalytics = TPartyAnalytics.getInstance();
        // The app flow call is only made when online; offline, only an alert is shown, and the
        // vendor can still be fetched later by a verify click when the stored vendor is empty.
        if (AppHelper.getInstance().isInternetOn()) {
            // The call is enqueued and answered later on the main thread, after onCreate has
            // returned, so uiInitialize below has already set ui_fllogin by the time the callback
            // calls dismiss.
            callAppFlow();
        } else {
            AppHelper.getInstance().showAlertDialog(this, getString(R.string.no_internet_connection));
        }
        initSipLibrary();
        // Binds the views and listeners; updateLanguage calls this again after re-inflating the
        // layout.
        uiInitialize();

        Branch.getInstance().userCompletedAction("Login_Screen_Opened");

    } // #onCreate

    @Override
    protected void onStart() {
        super.onStart();
        /* Show Language Selection Dialog*/
        if (!AppHelper.getInstance().isLanguagePopUpShownOnce) {
            DialogLanguageSelection dialogLanguageSelection = new DialogLanguageSelection(LoginActivity.this);
            if (!dialogLanguageSelection.isShowing()) {
                dialogLanguageSelection.show(); // Show Language Selection Dialog
                //Firebase Analytics
                mFirebaseAnalytics.logEvent("Login_Screen_Select_Language_Popup_Opens", null);

                Branch.getInstance().userCompletedAction("Login_Screen_Select_Language_Popup_Opens");
                // Set only after the dialog was shown, so if it was already showing the flag stays
                // false and the next onStart tries again.
                AppHelper.getInstance().isLanguagePopUpShownOnce = true;
            }
        }
    }

    /*
     * Called when selected language changed from pop menu.
     */
    public void updateLanguage() {
        // Applies the language code held by AppHelper, which onMenuItemClick saves through
        // AppSharedPrefs just before calling this.
        Resources resources = getResources();
        String languageCode = AppHelper.getInstance().getAppLanguageCode();
        DebugLogManager.getInstance().logsForDebugging(TAG, "langCode::" + languageCode);
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration conf = new Configuration();
        conf.locale = locale;
        // Updating the resource configuration alone does not change views already on screen, so
        // the layout is inflated again to load strings in the new locale.
        resources.updateConfiguration(conf, resources.getDisplayMetrics());
        setContentView(R.layout.activity_login);
        // Needed because every stored view reference still points into the discarded layout; the
        // new number field is empty, so the verify button starts without a listener.
        uiInitialize();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The language is chosen from the item's visible title: "English" gives en, "বাংলা" gives
        // bn, and any other title falls back to hi.
        String selectedlang = item.getTitle().toString();
        String langCode = "";
        if (selectedlang.equalsIgnoreCase("english")) {
            langCode = "en";
        } else if (selectedlang.equalsIgnoreCase("বাংলা")) {
            langCode = "bn";
        } else {
            langCode = "hi";
        }
        AppSharedPrefs.getInstance().setlanguage(langCode);
        updateLanguage();

        Branch.getInstance().userCompletedAction("Language_change_click_from_Login_menu::" + item.getTitle().toString());

        mFirebaseAnalytics.logEvent("Language_change_click_from_Login_menu", null);
        // Returning false reports the click as not consumed.
        return false;
    }

    /**
     * Anchors the language popup to the view whose id matches the menu item's id, e.g. a toolbar
     * action image.
     */
    public boolean onMenuItemSelect(MenuItem item) {
        // Fetch the ImageButton using the item ID
        showPopup(findViewById(item.getItemId()));
        return true;
    }

    // #showPopup
    public void showPopup(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        // Try to show icons in menu items
        try {
            // Searches the PopupMenu's declared fields for one named mPopup, then calls
            // setForceShowIcon(true) on its value so the menu items show their icons.
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (POPUP_CONSTANT.equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    // Looking the class up by the object's own class name gives the object's own
                    // class, which is where getMethod searches for the public setter.
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(POPUP_FORCE_SHOW_ICON, boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            // Any reflection failure is only printed; the menu below is still inflated and shown,
            // just without forced icons.
            e.printStackTrace();
        }
        // Inflate the PopupMenu via inflater
        popupMenu.getMenuInflater().inflate(R.menu.language_menu, popupMenu.getMenu());

        // Set a listener so we are notified if a menu item is clicked
        popupMenu.setOnMenuItemClickListener(this);

        // Finally show the PopupMenu
        popupMenu.show();
    } // #showPopup


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lang_option_menu, menu);
        // Returning true makes the inflated options menu show.
        return true;
    }

    private void uiInitialize() {
        Toolbar toolbar = findViewById(R.id.loginToolbar);
        AppCompatTextView uiToolbarTitle = toolbar.findViewById(R.id.toolbarTitle);
        uiToolbarTitle.setText(getString(R.string.login));
        // The same language option menu is inflated straight into the toolbar here, because the
        // toolbar comes from the layout.
        toolbar.inflateMenu(R.menu.lang_option_menu);
        ui_fllogin = findViewById(R.id.activity_loginFrame_layout);
        uiToolbarBack = toolbar.findViewById(R.id.toolbarBackImg);
        //setting the country code to TextView and selected item will be set according to users's SIM info////
        final ArrayList<Country> country_list = AppHelper.getInstance().getCountries("countries.json");
        country_flags_spinner = findViewById(R.id.flags_spinner);
        uillspinnerLayout = findViewById(R.id.spinnerLayout);
        uiet_number = findViewById(R.id.activity_loginEt_phoneNumber);
        uitv_ccode = findViewById(R.id.activity_loginTv_countryCode);
        uibtnverify = findViewById(R.id.activity_login_btnverify);
        TextView term_conditions_tv = findViewById(R.id.activitylogintv_tnc);
        term_conditions_tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Starts from AppHelper's code without a leading '+'; a non-empty saved calling code wins,
        // so a country the user picked earlier is restored.
        String country_calling_code = AppHelper.getInstance().getCountryCodeWithoutPlus();
        if (AppSharedPrefs.getInstance().getCallingCode() != null && !AppSharedPrefs.getInstance().getCallingCode().isEmpty()) {
            country_calling_code = AppSharedPrefs.getInstance().getCallingCode();
        }
        Log.i(TAG, "set country_calling_code : " + country_calling_code);
        CountryFlagsAdapter adapter = new CountryFlagsAdapter(this, R.layout.country_spinner_row, country_list);
        country_flags_spinner.setAdapter(adapter);
        // The lookup key adds the '+' back, e.g. code "91" is looked up as "+91"; with no match
        // name is null, equalsIgnoreCase(null) is false for every row, and the spinner stays at
        // its first row.
        String name = AppHelper.getInstance().getCountryNamebycode.get("+" + country_calling_code);
        Log.i(TAG, "set name : " + country_calling_code);
        // The loop does not break, so if several rows share the name the last one is selected.
        for (int i = 0; i < country_list.size(); i++) {
            if (country_list.get(i).getCountry_name().equalsIgnoreCase(name)) {
                country_flags_spinner.setSelection(i);
            }
        }
        logManager.logsForDebugging(TAG, "Selected Code : " + name);

        // Android also reports the initial selection through onItemSelected once the spinner is
        // laid out, so countryCode and the saved calling code are filled in without any user tap.
        country_flags_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppHelper.getInstance().hideSoftKeyboard(LoginActivity.this);
                uitv_ccode.setText(country_list.get(position).getCountry_code());
                countryCode = country_list.get(position).getCountry_code();
                // Strips the plus, e.g. "+880" becomes "880", which is what callRequestOtp later
                // sends as cc_code.
                if (countryCode.contains("+")) {
                    countryCode = countryCode.replace("+", "");
                }
                AppSharedPrefs.getInstance().setCallingCode(countryCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Starts with no click listener, so the button does nothing until the text watcher enables
        // it.
        uibtnverify.setOnClickListener(null);
        ImageView menuOption = toolbar.findViewById(R.id.toolbarActionImg);
        setClickListeners();
        // Guarded so a language change, which reruns this method, keeps the first popup menu.
        if (popupMenu == null) {
            popupMenu = new PopupMenu(this, menuOption);
            popupMenu.getMenuInflater().inflate(R.menu.language_menu, popupMenu.getMenu());
        }
    }

    private void setClickListeners() {
        // The toolbar back image closes this screen.
        uiToolbarBack.setOnClickListener(view -> finish());
        // Tapping anywhere on the wrapper opens the spinner's dropdown after hiding the keyboard.
        uillspinnerLayout.setOnClickListener(view -> {
            AppHelper.getInstance().hideSoftKeyboard(LoginActivity.this);
            country_flags_spinner.performClick();
        });
        uiet_number.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Counts the raw text, so a leading zero or '+' counts too: seven characters such
                // as "0123456" enable verify and six disable it.
                if (editable.toString().length() > 6) {
                    enableVerifybtn();
                } else {
                    disableVerifybtn();
                }
                // Kept in sync on every edit, so callRequestOtp always sends the latest text
                // without its leading zero.
                msisdn = AppHelper.removeZero(uiet_number.getText().toString());
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });
    }

    private void callAppFlow() {
        // The request body identifies the SIM network and the stored country code; the response
        // tells which OTP vendor to use.
        JsonObject appFlowdata = new JsonObject();
        appFlowdata.addProperty("mcc", AppHelper.getInstance().getPrimaryMcc());
        appFlowdata.addProperty("mnc", AppHelper.getInstance().getPrimaryMnc());
        // Reads getCountryCode, not the calling code the spinner saves with setCallingCode.
        appFlowdata.addProperty("calling_code", AppSharedPrefs.getInstance().getCountryCode());
        // Only a verify-triggered call shows the progress bar; the startup call runs silently.
        if (showDialog) {
            showProgressDialog();
        }
        hitAppFlowApi(appFlowdata);
    }

    private void hitAppFlowApi(JsonObject appFlowdata) {
        // Builds a fresh service proxy from ApiClient's client on every call.
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<JsonObject> appFlow = apiInterface.appInit(appFlowdata);
        logManager.logsForDebugging(TAG, "appFlowApi: - Request " + appFlowdata.toString());
        appFlow.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Clears the progress bar on every response, whether or not it was shown.
                dismiss();
                logManager.logsForDebugging(TAG, "appFlowApi: - Response Code" + response.code());
                JsonObject object = response.body();
                if (object != null) {
                    logManager.logsForDebugging(TAG, "appFlowApi: - Response " + response.body().toString());
                    String status = "";
                    // A missing status leaves an empty string, which fails the success test and is
                    // reported as a failure.
                    if (object.has("status")) {
                        status = object.get("status").getAsString();
                    }
                    if (status.equalsIgnoreCase("success")) {
                        if (object.has("otpVendor")) {
                            String otpVendor = object.get("otpVendor").getAsString();
                            AppSharedPrefs.getInstance().setOtpVendor(otpVendor);
                            // Only a call started by a verify click goes on to request the OTP;
                            // the startup call just saves the vendor.
                            if (showDialog) {
                                callRequestOtp();
                                // Reset after the OTP request is started, so a later startup-style
                                // call does not request another OTP.
                                showDialog = false;
                            }
                        }

                        // Other options are saved as a JSON string of strings, and only when the
                        // array has entries; an empty array keeps the previous value.
                        if (object.has("otherOptions")) {
                            JsonArray otherOptions = object.get("otherOptions").getAsJsonArray();
                            Type type = new TypeToken<ArrayList<String>>() {
                            }.getType();
                            if (otherOptions.size() > 0) {
                                ArrayList<String> otherOptionsList = new Gson().fromJson(object.get("otherOptions").toString(), type);
                                AppSharedPrefs.getInstance().setOtherOptions(new Gson().toJson(otherOptionsList));
                            }
                        }
                    } else {
                        appEventAnalytics.apiFailure("appFlow: ", "status failure");
                        tPartyAnalytics.apiFailure("appFlow: ", "status failure");
                    }
                } else {
                    // A null body, as Retrofit gives for non-2xx responses, is reported to
                    // analytics but shows no alert.
                    appEventAnalytics.apiFailure("appFlow: ", "status failure");
                    tPartyAnalytics.apiFailure("appFlow: ", "status failure");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismiss();
                // Reset here too, so a failed fetch does not leave a pending OTP request for the
                // next response.
                showDialog = false;
                appEventAnalytics.apiFailure("appFlow: ", t.getMessage());
                tPartyAnalytics.apiFailure("appFlow: ", t.getMessage());
                // Skips the alert once the activity is finishing, since a dialog cannot be shown
                // for it.
                if(!LoginActivity.this.isFinishing()){
                    AppHelper.getInstance().showAlertDialog(LoginActivity.this, getString(R.string.error_generic));
                }
            }
        });
    }

    private void disableVerifybtn() {
        // Only dims the button and drops the listener; the button still takes taps but they do
        // nothing.
        uibtnverify.setAlpha(0.3f);
        uibtnverify.setOnClickListener(null);
    }

    private void enableVerifybtn() {
        uibtnverify.setAlpha(1f);
        // Each text change above six characters attaches a new listener, which replaces the old
        // one.
        uibtnverify.setOnClickListener(v -> {
            AppHelper.getInstance().hideKeyboard(LoginActivity.this);
            // Read at click time, so a vendor saved by the startup app flow response is picked up
            // here.
            String otpVendor = AppSharedPrefs.getInstance().getOtpVendor();

            Branch.getInstance().userCompletedAction("Login_Verify_Click");

            mFirebaseAnalytics.logEvent("Login_Verify_Click", null);
            // The OTP analytics events fire on every click, even when the number is then rejected.
            appEventAnalytics.sendOtp();
            tPartyAnalytics.sendOtp();
            if (isNumberValid()) {
                // With no OTP vendor stored, an app flow call fetches it first and then requests
                // the OTP. The vendor comes only from an app flow or OTP response.
                if (otpVendor != null) {
                    if (AppHelper.getInstance().isInternetOn()) {
                        // Re-reads the vendor: an empty value means none has been fetched yet, so
                        // the app flow call is made with showDialog set and its response requests
                        // the OTP.
                        if (AppSharedPrefs.getInstance().getOtpVendor().isEmpty()) {
                            showDialog = true;
                            callAppFlow();
                        } else {
                            callRequestOtp();
                        }
                    } else {
                        AppHelper.getInstance().showAlertDialog(LoginActivity.this, getString(R.string.no_internet_connection));
                    }
                }
            } else {
                // Shown in addition to the alert raised inside isNumberValid.
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.invalid_num), Toast.LENGTH_SHORT).show();

                Branch.getInstance().userCompletedAction("Login_Invalid_Number_Entered");

                mFirebaseAnalytics.logEvent("Login_Invalid_Number_Entered", null);
            }
        });
    }

    private boolean isNumberValid() {
        boolean isNumberValid = true;
        // The only check is a leading '+', e.g. "+919812345678" is rejected, because the country
        // code comes from the spinner; length is already enforced by the text watcher.
        if (uiet_number.getText().toString().startsWith("+")) {
            AppHelper.getInstance().showAlertDialog(LoginActivity.this, getString(R.string.number_invalid_plus));
            isNumberValid = false;
        }
        return isNumberValid;
    }

    public void showProgressDialog() {
        // Draws the dotted progress bar inside the login frame layout; dismiss removes it from the
        // same layout.
        AppHelper.getInstance().showDottedProgressBar(ui_fllogin, this);

    }

    public void dismiss() {
        AppHelper.getInstance().dismissDottedProgressBar(ui_fllogin);
    }

    public void initSipLibrary() {
        logManager.logsForDebugging(TAG, "initialize SIP lib");
        // Initialize SIP lib
        if (!MyLinphoneManager.getInstance().isServiceReady()) {
            logManager.logsForDebugging(TAG, "Service is ready");
            MyLinphoneManager.getInstance().initializeSipLibrary(LoginActivity.this);
        }
        // The background task only writes a log line.
        AsyncTask.execute(() -> {
            logManager.logsForDebugging(TAG, "Read contact");
        });
    }

    private void callRequestOtp() {
        // The progress bar stays up until either callback of hitRequestOtpApi calls dismiss.
        showProgressDialog();
        JsonObject requestOTPdata = new JsonObject();
        // The stored msisdn is set before the no-argument setMsisdnwithcountrycode call that
        // follows.
        AppSharedPrefs.getInstance().setUserMsisdn(msisdn);
        AppSharedPrefs.getInstance().setMsisdnwithcountrycode();
        // The number is sent Base64-encoded by AppHelper, with the spinner's calling code, device
        // info and the stored vendor; resendOtp is false because this is a first request.
        requestOTPdata.addProperty("msisdn", AppHelper.getInstance().convertStringtoBase64(msisdn));
        requestOTPdata.addProperty("cc_code", AppSharedPrefs.getInstance().getCallingCode());
        requestOTPdata.addProperty("device_name", AppHelper.getInstance().getDeviceInfo());
        requestOTPdata.addProperty("otpVendor", AppSharedPrefs.getInstance().getOtpVendor());
        requestOTPdata.addProperty("resendOtp", false);
        hitRequestOtpApi(requestOTPdata);
    }

    private void hitRequestOtpApi(JsonObject requestOTPdata) {
        // As in the app flow call, a new service proxy is created for each request.
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<JsonObject> otp = apiInterface.getOtp(requestOTPdata);
        logManager.logsForDebugging(TAG, "getOTPApi: - Request " + requestOTPdata.toString());
        otp.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Dismissed first, so the progress bar is gone before any alert or new screen
                // appears.
                dismiss();
                logManager.logsForDebugging(TAG, "getOTPApi: - Response Code" + response.code());
                JsonObject object = response.body();
                if (object != null) {
                    logManager.logsForDebugging(TAG, "getOTPApi: - Response " + (response.body() != null ?
                            response.body().toString() : ""));
                    String status = "";
                    if (object.has("status")) {
                        status = object.get("status").getAsString();
                    }
                    if (status.equalsIgnoreCase("success")) {
                        // A vendor in the OTP response replaces the one saved from the app flow
                        // call.
                        if (object.has("otpVendor")) {
                            String otpVendor = object.get("otpVendor").getAsString();
                            AppSharedPrefs.getInstance().setOtpVendor(otpVendor);

                        }
                        if (object.has("normalizedNum")) {
                            String normalizedNum = object.get("normalizedNum").getAsString();
                            // The normalized number goes through AppHelper.convertUTF8ToString
                            // before it is saved.
                            AppSharedPrefs.getInstance().setNormalizedNum(AppHelper.getInstance().convertUTF8ToString(normalizedNum));
                        }
                        // A userId decides the route: with one, the app data is saved, the user is
                        // registered and the home screen opens; without one, the OTP screen opens
                        // for code entry.
                        if (object.has("userId")) {
                            String uid = object.get("userId").getAsString();
                            if (uid != null)
                                AppSharedPrefs.getInstance().setUserId(uid);


                            if (object.has("appData")) {
                                JsonObject appDataObj = object.getAsJsonObject("appData");
                                // Each block below runs only when its key is present, so a partial
                                // appData updates only what it carries.
                                if (appDataObj != null) {
                                    JsonArray voiceOption;
                                    if (appDataObj.has("calloVoices")) {
                                        voiceOption = appDataObj.get("calloVoices").getAsJsonArray();
                                        // Voices are parsed one array element at a time and handed
                                        // to JustForLaughsData one by one; ambiences and emoticons
                                        // below follow the same pattern.
                                        for (int i = 0; i < voiceOption.size(); i++) {
                                            Voices voices = gson.fromJson(voiceOption.get(i).toString(),
                                                    Voices.class);
                                            justForLaughsData.setVoices(voices);
                                        }
                                    }
                                    if (appDataObj.has("calloAmbiences")) {
                                        JsonArray backgroundNoiseOption = appDataObj.get("calloAmbiences").getAsJsonArray();
                                        for (int i = 0; i < backgroundNoiseOption.size(); i++) {
                                            Ambiences ambiences = gson.fromJson(backgroundNoiseOption.get(i).toString(),
                                                    Ambiences.class);
                                            justForLaughsData.setAmbiences(ambiences);
                                        }
                                    }
                                    if (appDataObj.has("calloVoiceEmoticons")) {
                                        JsonArray emoticonOption = appDataObj.get("calloVoiceEmoticons").getAsJsonArray();
                                        for (int i = 0; i < emoticonOption.size(); i++) {
                                            Emoticon emoticon = gson.fromJson(emoticonOption.get(i).toString(),
                                                    Emoticon.class);
                                            justForLaughsData.setEmoticon(emoticon);
                                        }
                                    }
                                    if (appDataObj.has("app_configurations")) {
                                        JsonObject app_configurations = appDataObj.get("app_configurations").getAsJsonObject();
                                        // The configuration is parsed into Appconfigurations and
                                        // saved back as JSON, so only fields that class maps are
                                        // kept.
                                        Appconfigurations appconfigurations = gson.fromJson(app_configurations.toString(), Appconfigurations.class);
                                        AppSharedPrefs.getInstance().setAppConfiguration(new Gson().toJson(appconfigurations));
                                        // The recharge alert is stored whenever the
                                        // showRechargeBalance key exists, whatever its boolean
                                        // value; the value itself is only logged.
                                        if (app_configurations.has("showRechargeBalance")) {
                                            boolean showRechargeBalance = app_configurations.get("showRechargeBalance").getAsBoolean();
                                            DebugLogManager.getInstance().logsForDebugging(TAG, "showRechargeBalance::" + showRechargeBalance);
                                            // Both the presence check and the non-null check are
                                            // needed before getAsJsonObject, which would throw on
                                            // a missing key.
                                            if (appDataObj.has("rechargeBalanceAlert") && appDataObj.get("rechargeBalanceAlert") != null) {
                                                JsonObject rechargeBalance = appDataObj.get("rechargeBalanceAlert").getAsJsonObject();
                                                if (rechargeBalance != null) {
                                                    RechargeBalanceAlert rechargeBalanceAlert = gson.fromJson(rechargeBalance.toString(), RechargeBalanceAlert.class);
                                                    AppSharedPrefs.getInstance().setRechargeAlert(new Gson().toJson(rechargeBalanceAlert));
                                                }
                                            }
                                        }
                                    }
                                    if (appDataObj.has("refer_app_messages")) {
                                        JsonObject refer_app_messages = appDataObj.get("refer_app_messages").getAsJsonObject();
                                        ReferAppMessages referAppMessages = gson.fromJson(refer_app_messages.toString(), ReferAppMessages.class);
                                        AppSharedPrefs.getInstance().setReferAppMessages(new Gson().toJson(referAppMessages));
                                    }
                                    if (appDataObj.has("giftMinutes")) {
                                        // Gift minutes are stored as the raw string from the
                                        // response, not parsed to a number.
                                        String giftMinutes = appDataObj.get("giftMinutes").getAsString();
                                        AppSharedPrefs.getInstance().setGiftMinutes(giftMinutes);
                                        logManager.logsForDebugging(TAG, "giftMinutes-" + giftMinutes);
                                    }
                                    if (appDataObj.has("user_message")) {
                                        String user_message = appDataObj.get("user_message").getAsString();
                                        AppSharedPrefs.getInstance().setUserMessage(user_message);
                                        logManager.logsForDebugging(TAG, "user_message-" + user_message);
                                    }
                                }
                            }

                            // Uses the status field when it is present, and otherwise the status
                            // read at the top of this response.
                            if (object.has("status") ? object.get("status").getAsString().equalsIgnoreCase("success") : status.equalsIgnoreCase("success")) {
                                //success
                                //On successful OTP verification Firebase Analytics
                                mFirebaseAnalytics.logEvent("Request_OTP_Success", null);
                                // Marks the user registered, runs the account registration, then
                                // opens the home screen, which closes this task's activities.
                                AppHelper.getInstance().setUserState(AppHelper.User_State.REGISTERED);
                                UserAccountConfiguration userAccountConfig = new UserAccountConfiguration(LoginActivity.this);
                                userAccountConfig.registerUser();
                                openHomeScreen();

                                Branch.getInstance().userCompletedAction("Request_OTP_Success::" +
                                        AppHelper.getInstance().convertStringtoBase64(msisdn));
                            } else {
                                //On failed OTP verification Firebase Analytics
                                mFirebaseAnalytics.logEvent("Verify_OTP_Failed", null);
                                if (object.has("reason")) {
                                    String message = object.get("reason").getAsString();
                                    // The server's reason text is shown to the user as it arrives.
                                    AppHelper.getInstance().showAlertDialog(LoginActivity.this, message);

                                    Branch.getInstance().userCompletedAction("Request_OTP_Failed::message-" +
                                            message);
                                } else {
                                    Branch.getInstance().userCompletedAction("Request_OTP_Failed");

                                    AppHelper.getInstance().showAlertDialog(LoginActivity.this, getString(R.string.error_generic));
                                }
                            }
                        } else {
                            // Starts the OTP screen without finishing this one, so back returns to
                            // the login form.
                            openOTPScreen();
                        }

                        //On successful Request OTP Firebase Analytics
                        mFirebaseAnalytics.logEvent("Request_OTP_Success", null);

                        Branch.getInstance().userCompletedAction("Request_OTP_Success");

                    } else {
                        // A failure shows the server's reason when one is given, else the generic
                        // error, and the same text goes to analytics.
                        String message = getString(R.string.error_generic);
                        if (object.has("reason")) {
                            message = object.get("reason").getAsString();
                        }
                        AppHelper.getInstance().showAlertDialog(LoginActivity.this, message);

                        //On failed Request OTP Firebase Analytics
                        mFirebaseAnalytics.logEvent("Request_OTP_Failed", null);

                        Branch.getInstance().userCompletedAction("Request_OTP_Failed::" +
                                message);


                        appEventAnalytics.apiFailure("getOtp: ", message);
                        tPartyAnalytics.apiFailure("getOtp: ", message);
                    }
                } else {
                    // A null body shows the generic error but sends no failure analytics, unlike
                    // the app flow handler.
                    String message = getString(R.string.error_generic);
                    AppHelper.getInstance().showAlertDialog(LoginActivity.this, message);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                //On failed Request OTP Firebase Analytics
                mFirebaseAnalytics.logEvent("Request_OTP_Failed", null);
                appEventAnalytics.apiFailure("getOtp: ", t.getMessage());
                tPartyAnalytics.apiFailure("getOtp: ", t.getMessage());
                dismiss();

                Branch.getInstance().userCompletedAction("Request_OTP_Failed::onFailure()-" +
                        t.getMessage() + "-" + AppHelper.getInstance().convertStringtoBase64(msisdn));
                AppHelper.getInstance().showAlertDialog(LoginActivity.this, getString(R.string.error_generic));
            }
        });
    }

    private void openOTPScreen() {
        // Opens code entry while this activity stays on the back stack.
        startActivity(new Intent(this, OtpActivity.class));
    }

    public void openHomeScreen() {
        startActivity(new Intent(this, HomeActivity.class));
        // finishAffinity closes this activity and those below it in the task, so back from home
        // does not return to login.
        finishAffinity();
    }
}
