/*
 * Shows the terms page in a WebView under a toolbar with a back button. The app's language is
 * applied to resources before the layout is inflated. The views are built and a progress dialog is
 * shown while the page loads. The dialog is dismissed when a page finishes or the activity is
 * destroyed. Any URL containing "success", whether met during navigation or at page finish, closes
 * the activity.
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

public class TncwebActivity extends AppCompatActivity {
    private final String TAG = "TncwebActivity::";
    private DebugLogManager logManager;
    private Toolbar uiToolbar;
    private ImageView uiToolbarBack;
    private AppCompatTextView uitv_toolbartitle;
    private WebView webView;
    private String webviewUrl;

    private Dialog customProgressDialog;

    public TncwebActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // updateLanguage inflates the layout and calls initGUI. onStart relies on the toolbar
        // title view this sets up.
        updateLanguage();

        logManager = DebugLogManager.getInstance();
        MyAppContext.setInstance("TncwebActivity", this);
    }

    public void setProgressDialogView() {
        // Both branches create a ProgressDialog and differ only in theme: MyDialogTheme below
        // Lollipop, CustomDialogStyle from Lollipop on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            customProgressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        } else {
            customProgressDialog = new ProgressDialog(this, R.style.CustomDialogStyle);
        }
        // requestWindowFeature must come before the dialog is shown.
        customProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        customProgressDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        // Outside touches don't close the dialog. Only page finish or onDestroy dismisses it.
        customProgressDialog.setCanceledOnTouchOutside(false);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
            }
        }, 200);
    }

    private void updateLanguage() {
        Resources resources = getResources();
        String langCode = AppHelper.getInstance().getAppLanguageCode();
        DebugLogManager.getInstance().logsForDebugging(TAG, "langCode::" + langCode);
        // The locale is built from the app language code, made the JVM default and pushed into the
        // resources before setContentView. This way the inflated layout and later getString calls
        // use that language.
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // Must precede initGUI, whose findViewById calls need the inflated layout.
        setContentView(R.layout.termncondition_weblayout);

        initGUI();
    }

    private void initGUI() {
        uiToolbar = (Toolbar) findViewById(R.id.tncToolbar);
        uitv_toolbartitle = uiToolbar.findViewById(R.id.toolbarTitle);
        uiToolbarBack = (ImageView) uiToolbar.findViewById(R.id.toolbarBackImg);
        uiToolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setProgressDialogView();
        String deviceLang = AppHelper.getInstance().getDevice_lang();
        // Skips showing the dialog if the activity is already closing.
        if (!isFinishing()) {
            customProgressDialog.show();
        }

        webviewUrl = "https://app.example/legal/terms-and-conditions.html";

        webView = findViewById(R.id.tnc_webview);

        if (deviceLang != null && !deviceLang.isEmpty()) {
            webView.loadUrl(webviewUrl);
        } else {
            webView.loadUrl(webviewUrl);
        }

        webView.setWebViewClient(new MyWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window doesn't outlive the
        // activity.
        if (customProgressDialog != null && customProgressDialog.isShowing()) {
            customProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, reading the title from the locale set in updateLanguage.
        uitv_toolbartitle.setText(getString(R.string.tnc_title));
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            logManager.logsForDebugging("shouldOvrideUrlLoading", "" + url);
            if (url.contains("success")) {
                finish();
            }
            // Returning false lets the WebView load the URL itself, even after finish has been
            // called for a "success" URL.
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

            // Also checked here because the first loadUrl does not pass through
            // shouldOverrideUrlLoading.
            if (url.contains("success")) {
                finish();
            }

            // Any exception from dismissing the dialog is swallowed.
            try {
                if (customProgressDialog != null && customProgressDialog.isShowing()) {
                    customProgressDialog.dismiss();
                }
            } catch (Exception e) {
            }
        }
    }
}
