/*
 * Shows the About page inside a WebView in the user's chosen app language. onCreate sets up
 * logging and analytics, registers the activity with MyAppContext, then calls updateLanguage. That
 * method applies the stored language code to the resources, inflates the layout again, builds the
 * views in initGUI and records an analytics event. initGUI shows a progress dialog, loads the page
 * and attaches MyWebViewClient, which dismisses the dialog when the page finishes and closes the
 * activity on any address containing "success". onStart relies on initGUI having already found the
 * toolbar title view during onCreate.
 */
package com.apps.just4laughs.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.apps.just4laughs.R;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.branch.referral.Branch;

import java.util.Locale;

public class AboutUsActivity extends Activity {
    private WebView webView;
    private Dialog customProgressDialog;

    private AppCompatTextView uitv_toolbartitle;
    private DebugLogManager logManager;
    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutus_layout);
        logManager = DebugLogManager.getInstance();
        // Must be assigned before updateLanguage runs, because updateLanguage logs an event
        // through this field.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyAppContext.getInstance());
        MyAppContext.setInstance("AboutUsActivity", this);
        updateLanguage();
    }

    private void initGUI() {

        setProgressDialogView();
        String langCode = AppHelper.getInstance().getAppLanguageCode();
        // Skips showing the dialog while the activity is closing, since a dialog needs a live
        // activity window.
        if (!this.isFinishing()) {
            customProgressDialog.show();
        }
        webView = (WebView) findViewById(R.id.aboutus_webview);
        // A null or empty code loads the page with no language parameter; a code of "fr" appends
        // "?lang=fr".
        if (null != langCode && !langCode.isEmpty())
            webView.loadUrl("http://portal.example/aboutus.php?lang=" + langCode);
        else {
            webView.loadUrl("http://portal.example/aboutus.php");
        }
        webView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings1 = webView.getSettings();
        webSettings1.setJavaScriptEnabled(true);
        Toolbar toolbar = findViewById(R.id.aboutusToolbar);
        uitv_toolbartitle = (AppCompatTextView) toolbar.findViewById(R.id.toolbarTitle);
        AppCompatImageView imageView = (AppCompatImageView) toolbar.findViewById(R.id.toolbarBackImg);
        // The toolbar back arrow simply closes the activity; the page's own history is not walked
        // back.
        imageView.setOnClickListener((v) -> finish());
    }


    public void setProgressDialogView() {
        customProgressDialog = new ProgressDialog(this, R.style.CustomDialogStyle);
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
    protected void onStart() {
        super.onStart();
        // onStart follows onCreate, so the title view is already set and the string resolves in
        // the locale applied by updateLanguage.
        uitv_toolbartitle.setText(getString(R.string.aboutus));
    }

    private void updateLanguage() {
        Resources resources = getResources();
        String langCode = AppHelper.getInstance().getAppLanguageCode();
        DebugLogManager.getInstance().logsForDebugging("AboutUsActivity::", "langCode::" + langCode);
        Locale locale = new Locale(langCode);
        // Changes the default locale for the whole process, not just this screen.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // Inflates the layout a second time so its text is read from the resources after the
        // locale change.
        setContentView(R.layout.aboutus_layout);

        initGUI();


        Branch.getInstance().userCompletedAction("About_us_Opened");
        mFirebaseAnalytics.logEvent("About_us_Opened", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private class MyWebViewClient extends WebViewClient {


        /**
         * Returns true for every address, so links inside the page never navigate; an address
         * containing "success" closes the activity instead.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            logManager.logsForDebugging("shouldOverrideUrlLoading", "" + url);

            if (url.contains("success")) {
                finish();
            }
            return true;
        }

        public void onPageStarted(WebView view, String URL, Bitmap favicon) {
            super.onPageStarted(view, URL, favicon);

            logManager.logsForDebugging("page started", " ");
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            logManager.logsForDebugging(" onPageFinished =" + webView.getTitle(), " url=" + url);

            // This repeats the check because shouldOverrideUrlLoading is not called for pages
            // loaded through loadUrl.
            if (url.contains("success")) {
                finish();
            }

            // Dismissing can throw if the dialog's window is already gone, so the error is only
            // printed.
            try {
                if (customProgressDialog != null && customProgressDialog.isShowing()) {
                    customProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


}
