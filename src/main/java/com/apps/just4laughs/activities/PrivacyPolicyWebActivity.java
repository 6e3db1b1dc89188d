/*
 * Shows a fixed privacy policy page in a WebView after applying the app's chosen language to the
 * resources, so the layout and toolbar strings follow that language. onCreate calls
 * updateLanguage, which sets the locale, inflates the layout and then calls uiInitialize. A
 * progress dialog covers the screen until the first page finishes. The WebView client closes the
 * screen on any URL containing "success".
 */
package com.apps.just4laughs.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.apps.just4laughs.R;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;

import java.util.Locale;

public class PrivacyPolicyWebActivity extends AppCompatActivity {

    private final String TAG = "PrivacyPolicyWebActivity::";

    private WebView webView;
    private String webviewUrl;

    private Toolbar uiToolbar;
    private AppCompatTextView uitv_toolbartitle;

    private ImageView uiToolbarBack;
    private Dialog customProgressDialog;
    private DebugLogManager logManager;


    public PrivacyPolicyWebActivity(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: it sets the locale before inflating the layout and finds the views, so
        // later steps depend on it.
        updateLanguage ();

        logManager = DebugLogManager.getInstance();
        MyAppContext.setInstance("PrivacyPolicyWebActivity", this);




    }

    private void updateLanguage () {
        //update resources
        Resources resources = getResources();
        String languageCode = AppHelper.getInstance ().getAppLanguageCode ();

        DebugLogManager.getInstance ().logsForDebugging (TAG, "langCode::" + languageCode);
        // Example: code "hi" becomes the process default locale and the locale of these resources,
        // which affects every later string lookup in the app.
        Locale locale = new Locale (languageCode);
        Locale.setDefault (locale);
        // A new Configuration carrying only the locale is applied on top of the current display
        // metrics.
        Configuration config = new Configuration ();
        config.locale = locale;
        resources.updateConfiguration (config, resources.getDisplayMetrics ());
        // Inflated only after the configuration update, so the layout resolves strings in the
        // chosen language.
        setContentView (R.layout.activity_ppolicyweb);

        uiInitialize ();
    }

    private void uiInitialize(){

        uiToolbar = (Toolbar) findViewById(R.id.ppolicyToolbar);
        uitv_toolbartitle = uiToolbar.findViewById(R.id.toolbarTitle);
        uiToolbarBack = uiToolbar.findViewById(R.id.toolbarBackImg);


        uiToolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The dialog is only built here. It is shown just below, unless the activity is already
        // finishing.
        setProgressDialogView();
        String lang = AppHelper.getInstance().getDevice_lang();

        if (!isFinishing()) {
            customProgressDialog.show();
        }

        webviewUrl = "https://app-policy.example/privacy-policy.html";
        webView = (WebView) findViewById(R.id.ppolicy_webview);

        if(lang == null || lang.isEmpty()){

            webView.loadUrl(webviewUrl);
        }
        else webView.loadUrl(webviewUrl);

        webView.setWebViewClient(new MyWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The title is set on each start from the localized string, using the locale applied in
        // updateLanguage.
        uitv_toolbartitle.setText(getString(R.string.privacy_policy_text));
    }


    public void setProgressDialogView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            customProgressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        } else {
            customProgressDialog = new ProgressDialog(this, R.style.CustomDialogStyle);
        }
        customProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        customProgressDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        customProgressDialog.setCanceledOnTouchOutside(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 200);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private class MyWebViewClient extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            logManager.logsForDebugging("shouldOvrideUrlLoading", "" + url);
            if(url.contains("success")){
                finish();
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            logManager.logsForDebugging("page started", " ");

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            logManager.logsForDebugging(" onPageFinished ="+webView.getTitle(), " url="+url);

            // Also catches "success" URLs that finish loading without passing through
            // shouldOverrideUrlLoading, such as the first load.
            if(url.contains("success")){
                finish();
            }

            try {
                // Dismisses the dialog after the first finished page. Any exception here is
                // silently ignored.
                if (customProgressDialog != null && customProgressDialog.isShowing())
                    customProgressDialog.dismiss();

            } catch (Exception e) {

            }
        }
    }
}
