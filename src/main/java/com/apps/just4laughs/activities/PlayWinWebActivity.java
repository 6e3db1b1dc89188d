/*
 * Hosts a games web page whose base URL and title come from shared preferences, with country and
 * language appended as query parameters. A progress dialog is shown from onCreate and dismissed by
 * the inner client when a page finishes loading. The toolbar back button and the system back key
 * both step back through the WebView history before leaving the screen. Script on the page can
 * also close the screen through the "backButton" bridge. MyWebViewClient keeps every followed link
 * inside this WebView.
 */
package com.apps.just4laughs.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.apps.just4laughs.R;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;

import io.branch.referral.Branch;

public class PlayWinWebActivity extends AppCompatActivity {

    private final String TAG = "PlayWinWebActivity::";
    private WebView webView;
    private String webviewUrl;

    private Toolbar uiToolbar;
    private AppCompatTextView uitv_toolbartitle;

    private ImageView uiToolbarBack;
    /**
     * Created and shown by showProgressDialogView. Only MyWebViewClient.onPageFinished dismisses
     * it.
     */
    private Dialog customProgressDialog;
    private DebugLogManager logManager;
    private AppSharedPrefs appSharedPrefs;


    public PlayWinWebActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playwin);

        logManager = DebugLogManager.getInstance();

        // Skips the dialog when the activity is already finishing, because a dialog cannot be
        // attached to a window that is going away.
        if (!isFinishing()) {
            showProgressDialogView();
        }
        MyAppContext.setInstance("PlayWinWebActivity", this);
        appSharedPrefs = AppSharedPrefs.getInstance();

        Branch.getInstance().userCompletedAction("Games_Screen_Opened");

        uiInitialize();
    }

    private void uiInitialize() {

        uiToolbar = (Toolbar) findViewById(R.id.playwin_toolbar);
        uitv_toolbartitle = uiToolbar.findViewById(R.id.toolbarTitle);
        uiToolbarBack = uiToolbar.findViewById(R.id.toolbarBackImg);

        // Falls back to the games string when no title is stored or the stored title is empty.
        String title = appSharedPrefs.getTrendingTitle();
        if(title != null && !title.isEmpty()){
           uitv_toolbartitle.setText(title);
        }
        else uitv_toolbartitle.setText(getString(R.string.games));

        webView = (WebView) findViewById(R.id.activity_playwin_webview);

        webviewUrl = appSharedPrefs.getTrendingUrl();
        // The literal text "null" counts as missing too, so the base URL becomes an empty string.
        if (webviewUrl == null || webviewUrl.isEmpty() || webviewUrl.equalsIgnoreCase("null")) {
            webviewUrl = "";
        }
        logManager.logsForDebugging(TAG, "url:" + webviewUrl);


        String countryCode = AppHelper.getInstance().getCountryCode();
        String lang = AppHelper.getInstance().getDevice_lang();
        webView.loadUrl(webviewUrl + "cc=" + countryCode + "&lang=" + lang);
        webView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);


        uiToolbarBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Goes back one page in the WebView while history exists, and closes the screen
                // only when there is none left.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        // Pages can call backButton.onbackClick() from JavaScript to drop the history and close
        // the screen. This requires JavaScript to stay enabled. The call arrives on a background
        // thread, so the WebView is used on the UI thread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onbackClick() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.clearHistory();
                        finish();
                    }
                });
            }
        }, "backButton");

    }

    @Override
    protected void onDestroy() {
        // The WebView is released before the activity's own teardown in super.onDestroy.
        webView.destroy();
        webView.setVisibility(View.GONE);
        super.onDestroy();
    }

    public void showProgressDialogView() {
        // Picks the dialog style by API level: MyDialogTheme below Lollipop, CustomDialogStyle
        // otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            customProgressDialog = new ProgressDialog(PlayWinWebActivity.this, R.style.MyDialogTheme);
        } else {
            customProgressDialog = new ProgressDialog(PlayWinWebActivity.this, R.style.CustomDialogStyle);
        }
        // Window features must be requested before the dialog shows, so this step comes before
        // show().
        customProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        customProgressDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        // Outside touches do not close the dialog, so it stays up until the first page finishes.
        customProgressDialog.setCanceledOnTouchOutside(false);
        customProgressDialog.show();

    }


    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            logManager.logsForDebugging("onBackPressed()", "" + webView.canGoBack());
            super.onBackPressed();
        }
    }


    /**
     * Keeps navigation inside this WebView and ends the loading indicator.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Loading the URL here and returning true keeps every link in this WebView instead of
            // passing it to another app.
            view.loadUrl(url);
            logManager.logsForDebugging("overrideURL", "" + url);
            return true;

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            logManager.logsForDebugging(TAG,"onPageStarted()::"+url);


        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            logManager.logsForDebugging(TAG,"onPageFinished()::"+url);
            try {
                // After the first page finishes, the dialog is no longer showing, so later page
                // loads skip the dismiss. Any exception is only printed.
                if (customProgressDialog != null && customProgressDialog.isShowing())
                    customProgressDialog.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
