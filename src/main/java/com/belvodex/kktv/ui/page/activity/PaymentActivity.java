/*
 * Payment page that loads the package page in a WebView, sending the session token and user id as
 * headers, and keeps a second, hidden WebView for a verification page. Both WebViews share one
 * PaymentJsBridge under the name JSInterface. Through it, page scripts can open the verification
 * view, hand back a code, leave to the main page, report submitted account info and report a
 * finished purchase. A RecommendationRequest is executed when the activity finishes and when a
 * payment completes.
 */
package com.belvodex.kktv.ui.page.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.belvodex.kktv.R;

import app.action.MainAction;

import account.AccountSession;

import app.util.Logger;

import api.ServerSetting;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import api2.RecommendationRequest;

import app.analytics2.AccountEvents;

import webclient.ChromeClientCallback;
import webclient.ProgressListener;
import webview.WebViewBinder;

public class PaymentActivity extends PageActivity {
    private WebView verificationWebView;
    private AccountEvents paymentTracker = new AccountEvents();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        WebView webView = findViewById(R.id.web_view);

        verificationWebView = findViewById(R.id.web_view_verification);
        // Hidden until the page calls openBRIVALORLoginPage, and hidden again by setBRIVALORCode.
        verificationWebView.setVisibility(View.GONE);

        ProgressBar progressBar = findViewById(R.id.progress_loading);

        ChromeClientCallback chromeClientCallback = new ChromeClientCallback(this,
                progressBar);
        ProgressListener progressListener = new ProgressListener(progressBar);

        WebViewBinder webViewBinder = new WebViewBinder(webView);
        WebViewBinder verificationWebViewBinder = new WebViewBinder(
                verificationWebView);

        webViewBinder.bind(chromeClientCallback, progressListener);
        // Both WebViews report to the same progress bar through shared callbacks.
        verificationWebViewBinder.bind(chromeClientCallback, progressListener);

        PaymentJsBridge jsBridge = new PaymentJsBridge();
        webView.addJavascriptInterface(jsBridge, "JSInterface");
        verificationWebView.addJavascriptInterface(jsBridge, "JSInterface");

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AccountSession.getSharedInstance().getToken());
        headers.put("X-User-ID", AccountSession.getSharedInstance().getUser().id);

        String url = "https://" + getString(R.string.deep_link_host) + "/package";

        // The URL is passed through ServerSetting.route first; the two headers are sent with this
        // load.
        webView.loadUrl(ServerSetting.route(url), headers);

        paymentTracker.upgradePageViewed(AccountEvents.PageSource.OTHER_PAYMENT_PAGE);
    }

    private void clearPaymentState() {
        new RecommendationRequest().execute();
    }

    @Override
    public void finish() {
        // super.finish runs first, then the request is executed, so every call to finish triggers
        // it.
        super.finish();

        clearPaymentState();
    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void onLoadData() {

    }

    private class PaymentJsBridge {
        /**
         * Stays empty until the page calls setBRIVALORCode; getBRIVALORCode returns the latest
         * value.
         */
        private String brivalorCode = "";

        /**
         * WebView calls JavascriptInterface methods on a background thread, which is why the
         * bridge methods that load pages or start activities post their work with runOnUiThread.
         */
        @JavascriptInterface
        public String getBRIVALORCode() {
            Logger.debug("getBRIVALORCode");

            return brivalorCode;
        }

        @JavascriptInterface
        public void openBRIVALORLoginPage(String js) {
            Logger.debug("openBRIVALORLoginPage:" + js);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    verificationWebView.setVisibility(View.VISIBLE);
                    // The string from the page is loaded as a URL in the verification view.
                    verificationWebView.loadUrl(js);
                }
            });
        }

        @JavascriptInterface
        public void setBRIVALORCode(String code) {
            Logger.debug("setBRIVALORCode:" + code);

            brivalorCode = code;
            verificationWebView.setVisibility(View.GONE);
        }

        @JavascriptInterface
        public void leavePaymentCompletePage() {
            Logger.debug("leavePaymentCompletePage");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new MainAction().launch(PaymentActivity.this);
                }
            });
        }

        @JavascriptInterface
        public void onAccountInfoSubmitted(String info) {
            Logger.debug("onAccountInfoSubmitted:" + info);

            paymentTracker.accountInfoSubmitted(info);
        }

        @JavascriptInterface
        public void paymentComplete(String json) {
            Logger.debug("paymentComplete");

            String price = "";
            try {
                JSONObject object = new JSONObject(json);
                // optString returns an empty string when price is absent, and invalid JSON also
                // leaves price empty, so no purchase is logged but the state is still cleared.
                price = object.optString("price");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!price.isEmpty()) {
                // price must be a whole-number string, since Integer.valueOf throws on a decimal
                // value such as "99.5".
                paymentTracker.logPurchase(PaymentActivity.this, Integer.valueOf(price));
            }

            clearPaymentState();
        }
    }
}
