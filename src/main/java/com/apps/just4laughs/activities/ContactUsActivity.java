/*
 * Runs the contact form: it applies the saved app language, inflates the layout, and enables
 * Submit only while both the email and message fields hold text. A tap on Submit checks
 * connectivity, validates the email against EMAIL_PATTERN and sends a JSON body through the
 * Retrofit contactUs call. The dotted progress bar is shown before the request and hidden first
 * thing in both callbacks. The response's status field decides which dialog appears, and a
 * JSON-null reason or message only records analytics events.
 */
package com.apps.just4laughs.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.apps.just4laughs.R;
import com.apps.just4laughs.utils.ApiClient;
import com.apps.just4laughs.utils.ApiInterface;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.apps.just4laughs.utils.ProgressDialogCustom;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;

import io.branch.referral.Branch;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactUsActivity extends Activity implements View.OnClickListener {


    private final String TAG = "ContactUsActivity::";
    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-]+)*@"
                    + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    FirebaseAnalytics mFirebaseAnalytics;
    private DebugLogManager logManager;
    private Pattern pattern;
    private AppCompatTextView uitv_toolbartitle, tv_message_count;
    private AppCompatImageView uiToolbarBack;
    private AppCompatButton button_submit;
    private AppCompatEditText et_emailId, et_message;
    private ProgressDialogCustom progressDialogCustom;
    private FrameLayout uiFL_dottedpb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records the screen opening with Branch; the Firebase instance below is kept in a field
        // for the event logging in the API callback.
        Branch.getInstance().userCompletedAction("Contact_us_opened");


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyAppContext.getInstance());
        // The layout is inflated inside updateLanguage, so every view field stays null until this
        // call returns.
        updateLanguage();

    }

    /**
     * The locale must be applied before setContentView so that the inflated layout resolves its
     * strings in the chosen language. initGUI comes last because it looks up views in that layout.
     */
    private void updateLanguage() {
        Resources resources = getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = new Configuration();
        String langCode = AppHelper.getInstance().getAppLanguageCode();
        DebugLogManager.getInstance().logsForDebugging(TAG, "langCode::" + langCode);
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        conf.locale = locale;
        resources.updateConfiguration(conf, dm);
        setContentView(R.layout.activity_contactus);
        initGUI();
    }

    /**
     * Needs the content view already set, because every findViewById here reads from it. Watchers
     * and listeners are attached only after all fields are assigned, since the watcher callbacks
     * read both edit texts and the button.
     */
    private void initGUI() {

        logManager = DebugLogManager.getInstance();

        Toolbar toolbar = findViewById(R.id.contactusToolbar);
        uitv_toolbartitle = toolbar.findViewById(R.id.toolbarTitle);
        uiToolbarBack = toolbar.findViewById(R.id.toolbarBackImg);
        progressDialogCustom = new ProgressDialogCustom(this);
        uiFL_dottedpb = findViewById(R.id.activity_contactusFrame_layout);
        MyAppContext.setInstance("ContactUsActivity", this);

        button_submit = (AppCompatButton) findViewById(R.id.btn_submit);
        et_emailId = (AppCompatEditText) findViewById(R.id.et_email_id);
        et_message = (AppCompatEditText) findViewById(R.id.et_message);
        tv_message_count = (AppCompatTextView) findViewById(R.id.text_message_count);

        // The caps are 50 characters for the email and 500 for the message, and the 500 matches
        // the " / 500" counter text. Because of this, the counter can never show more than "500 /
        // 500".
        et_emailId.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        et_message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        initCountUpdators();
        setClickListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The title is set on every start, after updateLanguage has applied the locale in
        // onCreate, so it uses the localized string.
        uitv_toolbartitle.setText(getString(R.string.contact_us));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the dotted progress bar in case the activity is destroyed while a request is still
        // in flight.
        dismiss();
    }


    private void setClickListeners() {

        // The toolbar back arrow closes the screen without sending anything.
        uiToolbarBack.setOnClickListener(view -> finish());

    }


    /**
     * Submit starts dimmed to 0.3 alpha with no click listener, so taps do nothing. The text
     * watchers below are the only code that enables it again.
     */
    private void initCountUpdators() {


        button_submit.setAlpha(0.3f);

        button_submit.setOnClickListener(null);

        // Only a hardware or soft Enter key event moves focus to the message field. IME actions
        // arrive with a null event and return false, which leaves the default handling in place.
        et_emailId.setOnEditorActionListener((v, actionid, event) -> {
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                et_message.requestFocus();
                return true;
            }
            return false;
        });

        // Both callbacks apply the same rule: Submit is live, at full alpha with this activity as
        // its listener, only when both fields are non-empty. Otherwise it is dimmed and its
        // listener removed, so clearing either field disables it again.
        et_emailId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                et_emailId.setCursorVisible(true);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                et_emailId.setCursorVisible(true);
                String email = et_emailId.getText().toString();
                String message = et_message.getText().toString();
                if (!email.isEmpty() && !message.isEmpty()) {
                    button_submit.setAlpha(1.0f);
                    button_submit.setOnClickListener(ContactUsActivity.this);
                } else {
                    button_submit.setAlpha(0.3f);
                    button_submit.setOnClickListener(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String email = et_emailId.getText().toString();
                String message = et_message.getText().toString();
                if (!email.isEmpty() && !message.isEmpty()) {
                    button_submit.setAlpha(1.0f);
                    button_submit.setOnClickListener(ContactUsActivity.this);
                } else {
                    button_submit.setAlpha(0.3f);
                    button_submit.setOnClickListener(null);
                }
            }
        });


        et_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                et_message.setCursorVisible(true);

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                et_message.setCursorVisible(true);

                // Uses the length of the new text, so typing "hello" shows "5 / 500".
                String messageCount = s.length() + " / 500";
                tv_message_count.setText(messageCount);


                String email = et_emailId.getText().toString();
                String message = et_message.getText().toString();
                if (!email.isEmpty() && !message.isEmpty()) {
                    button_submit.setAlpha(1.0f);
                    button_submit.setOnClickListener(ContactUsActivity.this);
                } else {
                    button_submit.setAlpha(0.3f);
                    button_submit.setOnClickListener(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String email = et_emailId.getText().toString();
                String message = et_message.getText().toString();
                if (!email.isEmpty() && !message.isEmpty()) {
                    button_submit.setAlpha(1.0f);
                    button_submit.setOnClickListener(ContactUsActivity.this);
                } else {
                    button_submit.setAlpha(0.3f);
                    button_submit.setOnClickListener(null);
                }
            }
        });


    }

    /**
     * This is reached only when Submit is enabled, yet it still re-checks each field. Connectivity
     * is tested first: offline shows a toast and nothing else runs.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_submit:

                if (AppHelper.getInstance().isInternetOn()) {


                    // The pattern has to be compiled before validate is called, because validate
                    // reads this field.
                    pattern = Pattern.compile(EMAIL_PATTERN);

                    // An empty or malformed email shows a toast; an empty message shows a dialog
                    // instead. The request is sent only when both checks pass.
                    if (et_emailId.getText().toString().contentEquals("") || !validate(et_emailId.getText().toString())) {
                        Toast.makeText(ContactUsActivity.this, getResources().getString(R.string.invalid_email_id), Toast.LENGTH_SHORT).show();
                    } else if (et_message.getText().toString().contentEquals("")) {
                        AppHelper.getInstance().showAlertDialog(ContactUsActivity.this, getResources().getString(R.string.invalid_message));
                    } else {
                        Branch.getInstance().userCompletedAction("Contact_us_submit_click");
                        callContactUsApi();
                    }


                } else {
                    Toast.makeText(ContactUsActivity.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();

                }


                break;
        }

    }

    /**
     * Returns true only when the whole string matches EMAIL_PATTERN, not just a part of it. It
     * relies on pattern having been set by onClick.
     */
    public boolean validate(final String email) {
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();

    }

    public void showProgressDialog() {
        AppHelper.getInstance().showDottedProgressBar(uiFL_dottedpb, this);
    }

    public void dismiss() {
        AppHelper.getInstance().dismissDottedProgressBar(uiFL_dottedpb);
    }


    /**
     * Shows the progress bar and then builds the request body. The phone number is Base64-encoded
     * through AppHelper, while email, query, userId and calling_code go as plain values.
     */
    private void callContactUsApi() {

        showProgressDialog();
        JsonObject contactUsdata = new JsonObject();

        String msisdn = AppSharedPrefs.getInstance().getNormalizedNum();

        contactUsdata.addProperty("msisdn", AppHelper.getInstance().convertStringtoBase64(msisdn));
        contactUsdata.addProperty("email", et_emailId.getText().toString());
        contactUsdata.addProperty("query", et_message.getText().toString());
        contactUsdata.addProperty("userId", AppSharedPrefs.getInstance().getUserId());
        contactUsdata.addProperty("calling_code", AppSharedPrefs.getInstance().getCountryCode());

        hitContactUsApi(contactUsdata);
    }

    private void hitContactUsApi(JsonObject contactUsdata) {

        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<JsonObject> call = apiInterface.contactUs(contactUsdata);
        logManager.logsForDebugging(TAG, "contactUsApi: - Request " + contactUsdata.toString());

        // The callback runs asynchronously. Every path through it starts by hiding the progress
        // bar, so the bar never stays up after a reply or a failure.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismiss();

                logManager.logsForDebugging(TAG, "contactUsApi: - Response Code" + response.code());
                JsonObject responseData = response.body();

                // A null body, such as an error response, shows nothing beyond hiding the progress
                // bar.
                if (responseData != null) {

                    logManager.logsForDebugging(TAG, "contactUsApi: - Response " + response.body().toString());
                    // A missing status becomes "", which matches neither "success" nor "remove"
                    // and so falls through to the reason handling.
                    String status = responseData.has("status") ? responseData.get("status").getAsString() : "";
                    if (status.equalsIgnoreCase("success")) {

                        // A success reply without a message key shows no dialog and leaves the
                        // screen open.
                        if (responseData.has("message")) {


                            if (responseData.get("message") != null) {
                                try {
                                    // If message is JSON null, Gson's getAsString throws, and the
                                    // catch below turns that into the analytics events. A string
                                    // message opens a dialog that finishes this activity.
                                    String successMessage = responseData.get("message").getAsString();

                                    if (successMessage != null) {
                                        AppHelper.getInstance().showAlertDialogWithFinishActivity(ContactUsActivity.this, successMessage);

                                    }

                                } catch (Exception e) {


                                    mFirebaseAnalytics.logEvent("Contact_us_api_response_value_null", null);
                                    Branch.getInstance().userCompletedAction("Contact_us_api_response_value_null");

                                }
                            } else {

                                mFirebaseAnalytics.logEvent("Contact_us_api_response_value_null", null);

                                Branch.getInstance().userCompletedAction("Contact_us_api_response_value_null");

                            }


                        }


                    } else if (status.equalsIgnoreCase("remove")) {

                        // A "remove" status opens the device-removal dialog provided by AppHelper.
                        AppHelper.getInstance().showRemoveDeviceDialog(getString(R.string.device_remove), ContactUsActivity.this);

                    } else {

                        // Any other status shows the server's reason when it is present and not
                        // null. A JSON-null reason is only logged, with no dialog, and a missing
                        // reason shows the generic contact error string.
                        if (responseData.has("reason")) {

                            if (!responseData.get("reason").isJsonNull()) {
                                String reason = responseData.get("reason").getAsString();
                                if (reason != null) {
                                    AppHelper.getInstance().showAlertDialog(ContactUsActivity.this, reason);
                                }
                            } else {

                                mFirebaseAnalytics.logEvent("Contact_us_api_response_value_null", null);
                                Branch.getInstance().userCompletedAction("Contact_us_api_response_value_null");

                            }


                        } else {

                            AppHelper.getInstance().showAlertDialog(ContactUsActivity.this, getString(R.string.contact_us_error));

                        }

                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                // Network or conversion failures hide the progress bar and show the generic error
                // text.
                dismiss();


                AppHelper.getInstance().showAlertDialog(ContactUsActivity.this, getString(R.string.error_generic));
            }
        });


    }


    /**
     * Touches that no child view consumes hide both cursors and the soft keyboard. Returning true
     * consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        et_emailId.setCursorVisible(false);
        et_message.setCursorVisible(false);
        AppHelper.getInstance().hideSoftKeyboard(this);
        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }
}
