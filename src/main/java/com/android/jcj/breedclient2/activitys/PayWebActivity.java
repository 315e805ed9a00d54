/*
 * Opens a payment page in a WebView by POSTing form fields taken from the PayParams passed in the
 * launching Intent under "data". onCreate reads the extra, turns on JavaScript, installs a
 * WebViewClient through setWebSetting, then builds the request body and posts it to the params'
 * URL. setWebSetting has to run before postUrl so that the first load already goes through the
 * client. Every callback of that client keeps the default WebViewClient behavior and only adds a
 * log line under the tag "lp".
 */
package com.android.jcj.breedclient2.activitys;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.jcj.breedclient2.R;
import com.android.jcj.breedclient2.base.BaseActivity;
import com.android.jcj.breedclient2.pay.PayParams;

import java.io.UnsupportedEncodingException;

/**
 * Holds no state beyond the WebView and the parameters read once in onCreate.
 */
public class PayWebActivity extends BaseActivity {

    private WebView webView;
    private PayParams payParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_web);
        // If the launching Intent has no "data" extra, payParams is null and building the body
        // below throws a NullPointerException.
        payParams = getIntent().getParcelableExtra("data");
        webView = findViewById(R.id.webview);
        // 必须设置参数：
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled before any load so the posted page can run its scripts from the
        // first response.
        webSettings.setJavaScriptEnabled(true);

        // The client is installed before postUrl, so the very first request already reaches the
        // logging callbacks.
        setWebSetting();

        // Builds the body from four fields in a fixed order, cmd_id, mer_cust_id, version and
        // check_value, inserting each value exactly as its getter returns it, e.g.
        // cmd_id=A&mer_cust_id=B&version=V&check_value=S.
        String postData="cmd_id="+ payParams.getCmdId()+"&mer_cust_id="+ payParams.getMerCustId()+"&version="+ payParams.getVersion()+"&check_value="+ payParams.getSignParams();

        byte[] postDataBytes;
        try {
            // Java requires every platform to support UTF-8, so the catch branch is not expected
            // to run; if it did, nothing would be loaded and the page would stay blank.
            postDataBytes = postData.getBytes("UTF-8");
            // postUrl sends an HTTP POST to payParams.getUrl() with these bytes as the request
            // body.
            webView.postUrl(payParams.getUrl(), postDataBytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the WebView's client with one that logs each callback and then hands it to the
     * default WebViewClient implementation, so page behavior is the same as with a plain client.
     */
    private void setWebSetting(){
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e("lp","onPageFinished "+url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.e("lp","shouldOverrideUrlLoading");
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("lp","onPageStarted");
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.e("lp","onLoadResource");
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                Log.e("lp","onPageCommitVisible");
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Log.e("lp","shouldInterceptRequest");
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e("lp","onReceivedError");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Log.e("lp","onReceivedHttpError");
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                super.onFormResubmission(view, dontResend, resend);
                Log.e("lp","onFormResubmission");
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                Log.e("lp","doUpdateVisitedHistory");
            }

            // The default handling cancels a load that hits an SSL error; this override only adds
            // the log line.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                Log.e("lp","onReceivedSslError");
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                super.onReceivedClientCertRequest(view, request);
                Log.e("lp","onReceivedClientCertRequest");
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
                Log.e("lp","onReceivedHttpAuthRequest");
            }

            // The super result is false, so key events still reach the WebView.
            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                Log.e("lp","shouldOverrideKeyEvent");
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                super.onUnhandledKeyEvent(view, event);
                Log.e("lp","onUnhandledKeyEvent");
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                Log.e("lp","onScaleChanged");
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
                super.onReceivedLoginRequest(view, realm, account, args);
                Log.e("lp","onReceivedLoginRequest");
            }

            // The super result is false, which by default lets the system end the app process when
            // the renderer dies.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Log.e("lp","onRenderProcessGone");
                return super.onRenderProcessGone(view, detail);
            }

            @Override
            public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
                super.onSafeBrowsingHit(view, request, threatType, callback);
                Log.e("lp","onSafeBrowsingHit");
            }
        });
    }
}
