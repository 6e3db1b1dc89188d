/*
 * Shows the FAQ page in a WebView, passing the calling code and app language as query parameters.
 * A non-cancelable progress dialog is built and shown before loading starts, then dismissed when a
 * page finishes. Any page URL containing "success" finishes the activity. The calling code falls
 * back to AppHelper's country code when the saved value is null or empty.
 */
package com.apps.just4laughs.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.apps.just4laughs.R;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.branch.referral.Branch;

public class FAQWebViewActivity extends Activity {
    private WebView webView;

    private Dialog customProgressDialog;
    private DebugLogManager logManager;
    private AppCompatTextView uitv_toolbartitle;
    FirebaseAnalytics mFirebaseAnalytics;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faqwebview_layout);
        logManager = DebugLogManager.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyAppContext.getInstance());
        MyAppContext.setInstance("FAQWebViewActivity", this);

        setProgressDialogView();
        String appLanguageCode = AppHelper.getInstance().getAppLanguageCode();


        String callingCode = AppSharedPrefs.getInstance().getCallingCode();

        if (callingCode == null || callingCode.equalsIgnoreCase("")) {

            callingCode = AppHelper.getInstance().getCountryCode();

        }


        // The dialog is shown only while the activity is not finishing.
        if (!isFinishing()) {
            customProgressDialog.show();
        }


        webView = (WebView) findViewById(R.id.faq_webview);
        // With a language code present, the URL carries cc_code, lang and device_type=android.
        // Without one, the bare FAQ address is loaded and no parameters are sent.
        if (appLanguageCode != null && !appLanguageCode.isEmpty()) {

            webView.loadUrl("https://faqhost.example/faqs.php?cc_code=" + callingCode + "&lang=" + appLanguageCode + "&device_type=android");

        } else {

            webView.loadUrl("https://faqhost.example/faqs.php");
        }

        webView.setWebViewClient(new MyWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        Toolbar toolbar = findViewById(R.id.faqToolbar);
        uitv_toolbartitle = toolbar.findViewById(R.id.toolbarTitle);
        AppCompatImageView uiToolbarBack = toolbar.findViewById(R.id.toolbarBackImg);

        uiToolbarBack.setOnClickListener(v -> {

            finish();


        });

        Branch.getInstance().userCompletedAction("Help_Faq_Opened");

        mFirebaseAnalytics.logEvent("Help_Faq_Opened", null);

    }

    /**
     * Must run before the dialog is shown in onCreate, because it creates the instance. Touches
     * outside the dialog do not close it.
     */
    public void setProgressDialogView() {
        customProgressDialog = new ProgressDialog(FAQWebViewActivity.this, R.style.CustomDialogStyle);
        customProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customProgressDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        customProgressDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        customProgressDialog.setCanceledOnTouchOutside(false);


        new Handler().postDelayed(() -> {

        }, 200);

    }

    private class MyWebViewClient extends WebViewClient {

        /**
         * Returning false lets the WebView load the URL itself. A URL containing "success" also
         * closes the screen.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            logManager.logsForDebugging("shouldOvrideUrlLoading", "" + url);
            if (url.contains("success")) {
                finish();
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            logManager.logsForDebugging("page started", " ");


        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            logManager.logsForDebugging(" onPageFinished =" + webView.getTitle(), " url=" + url);
            // Finishes on any loaded URL containing "success", which also covers URLs that were
            // never routed through shouldOverrideUrlLoading.
            if (url.contains("success")) {
                finish();
            }
            // The isShowing check avoids a second dismiss when several pages finish loading. Any
            // exception from dismiss is only printed.
            try {
                if (customProgressDialog != null && customProgressDialog.isShowing()) {
                    customProgressDialog.dismiss();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The title is set on each start, after onCreate has assigned uitv_toolbartitle.
        uitv_toolbartitle.setText(getString(R.string.faq));
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
