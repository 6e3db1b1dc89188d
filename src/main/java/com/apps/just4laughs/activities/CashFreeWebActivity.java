/*
 * Runs a payment flow in a WebView and hands its result back through shared preferences and an
 * intent. onCreate shows a progress dialog, registers the activity with MyAppContext and calls
 * uiInitialize. uiInitialize loads the stored payment address, or a fixed fallback, with the
 * user's msisdn added as a query parameter. MyWebViewClient keeps every navigation inside the
 * WebView. When a finished page address contains "Req/just4laugh", the client saves its status
 * parameter and opens that address with ACTION_VIEW. The page can close the activity through the
 * "backButton" JavaScript bridge, and the system back key walks the WebView history first.
 */
package com.apps.just4laughs.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.apps.just4laughs.R;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;

public class CashFreeWebActivity extends AppCompatActivity {


    private final String TAG = "CashFreeWebActivity::";
    private WebView webView;

    private DebugLogManager logManager;
    private Dialog customProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashfreeweb);
        logManager = DebugLogManager.getInstance();
        if (!this.isFinishing()) {
            showProgressDialogView();
        }
        MyAppContext.setInstance("CashFreeWebActivity", this);
        uiInitialize();
    }

    private void uiInitialize() {
        Toolbar toolbar = findViewById(R.id.cashfreeweb_toolbar);
        AppCompatImageView backImg = toolbar.findViewById(R.id.toolbarBackImg);
        backImg.setVisibility(View.GONE);

        webView = (WebView) findViewById(R.id.activity_cashfree_webview);

        String url = AppSharedPrefs.getInstance().getCashfreeUrl();
        // Treats null, empty and the literal text "null" (in any case) as no stored address.
        if(url==null || url.isEmpty() || url.equalsIgnoreCase("null")){
            url="https://www.payments.example/cashfree/fetchData.php";
        }
        logManager.logsForDebugging(TAG, "url:" + url);

        String msisdn = AppSharedPrefs.getInstance().getUserMsisdn();
        // The msisdn is added after "?", so a stored address with its own query would end up with
        // two "?" characters; a null msisdn becomes the text "null".
        webView.loadUrl(url + "?msisdn=" + msisdn);

        webView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings1 = webView.getSettings();
        webSettings1.setJavaScriptEnabled(true);
        webSettings1.setDomStorageEnabled(true);

        // The back image is hidden just above, so this listener only matters if the image is made
        // visible again.
        backImg.setOnClickListener((v) -> {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        });

        // Exposed to page scripts as backButton.onbackClick(), letting the page itself end the
        // payment screen.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onbackClick() {
                // Bridge calls arrive on a background thread; the WebView is used on the UI thread.
                runOnUiThread(() -> {
                    webView.clearHistory();
                    finish();
                });
            }
        }, "backButton");

    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity goes away so its window is not leaked.
        if (customProgressDialog != null && customProgressDialog.isShowing()) {
            customProgressDialog.dismiss();
        }
        webView.destroy();
        webView.setVisibility(View.GONE);
        super.onDestroy();

    }

    public void showProgressDialogView() {
        customProgressDialog = new ProgressDialog(this, R.style.CustomDialogStyle);
        customProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        customProgressDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        customProgressDialog.setCanceledOnTouchOutside(false);
        if (!this.isFinishing()) {
            customProgressDialog.show();
        }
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

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the address here and returning true keeps every redirect of the payment flow
            // in this WebView instead of an external browser.
            view.loadUrl(url);
            logManager.logsForDebugging("overrideURL", "" + url);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        public void onPageStarted(WebView view, String URL, Bitmap favicon) {
            super.onPageStarted(view, URL, favicon);
            logManager.logsForDebugging(TAG, "onPageStarted()::" + URL);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            logManager.logsForDebugging(TAG, "onPageFinished()::" + url);

            // For example, an address ending in "Req/just4laugh?status=SUCCESS" stores "SUCCESS"
            // and is then passed to whatever app handles that address.
            if (url.contains("Req/just4laugh")) {
                if(url.contains("status")){
                    Uri uri=Uri.parse(url);
                    // Returns null when "status" appears only in the path rather than as a query
                    // parameter, and that null is what gets stored.
                    String status=uri.getQueryParameter("status");
                    AppSharedPrefs.getInstance().setCashfreeStatus(status);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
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
