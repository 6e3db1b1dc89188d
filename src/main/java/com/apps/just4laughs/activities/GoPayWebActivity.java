/*
 * Shows a web page in a WebView with JavaScript and DOM storage on, loading the URL from the
 * starting intent's "redirecturl" extra. The toolbar back icon and the system back key both go
 * through onBackPressed. That method walks the WebView history first and only falls through to
 * closing the activity once nothing is left to go back to. The WebView is destroyed together with
 * the activity.
 */
package com.apps.just4laughs.activities;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.apps.just4laughs.R;
import com.apps.just4laughs.utils.AnalyticsConstant;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The GoPay payment page from the "redirecturl" extra. Back steps through the page history before
 * closing the screen.
 */
public class GoPayWebActivity extends AppCompatActivity {

    private final String TAG = "GoPayWebActivity::";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gopayweb);
        MyAppContext.setInstance("GoPayWebActivity", this);
        FirebaseAnalytics.getInstance(this).logEvent(AnalyticsConstant.GOPAY_WEB_ACTIVITY, null);

        Toolbar toolbar = findViewById(R.id.gopayweb_toolbar);
        AppCompatTextView title = toolbar.findViewById(R.id.toolbarTitle);
        title.setText(getString(R.string.gopay_title));
        AppCompatImageView backImg = toolbar.findViewById(R.id.toolbarBackImg);
        // Routing the icon through onBackPressed gives it the same history-first behaviour as the
        // back key.
        backImg.setOnClickListener(v -> onBackPressed());

        webView = findViewById(R.id.activity_gopay_webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // DOM storage is off by default in WebView, and pages that use localStorage need it.
        webSettings.setDomStorageEnabled(true);
        String url = getIntent().getStringExtra("redirecturl");
        DebugLogManager.getInstance().logsForDebugging(TAG, "url:" + url);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // For example, after following two links, the first two back presses return through the
        // pages and the third closes the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView's resources; it must not be touched after this point.
        webView.destroy();
        super.onDestroy();
    }
}
