/*
 * A bottom dialog that hosts a WebView and loads the page passed to setUrl. Load callbacks from
 * WebClient set the two public flags, and show() reads them to decide whether to open or to retry.
 * The dialog opens only after a load has finished with no pending main-frame or SSL error.
 * Otherwise it shows a network toast and, if an error is pending, reloads the page and clears the
 * flag. Page JavaScript can call appAction to open a link in an external browser or to close the
 * dialog.
 */
package com.ft.login.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ft.login.R;
import com.ft.login.utils.Utils;
import com.github.shadowsocks.utils.ToastUtils;

public class H5HotWebsiteDialog extends BaseBottomDialog {

    private WebView mWebView;

    /**
     * Set in onPageFinished and cleared nowhere in this class, so after the first finished load it
     * stays true, including across reloads started by show().
     */
    public boolean webLoaded = false;

    public boolean webError = false;

    public H5HotWebsiteDialog(Context context) {
        super(context);
        loadView();
        // initWeb dereferences mWebView, which only initViews assigns, so the view must already be
        // bound when this runs.
        initWeb();
    }

    public void setUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public void initViews(View v) {
        mWebView = v.findViewById(R.id.hot_web_view);
    }

    @Override
    public void show() {

        // Both flags are needed because a failed load can still reach onPageFinished. For example,
        // loaded=true with error=true takes the else branch.
        if (webLoaded & !webError) {
            super.show();
        } else {
            if (webError) {
                // Retries the failed page and clears the flag, so a later show() succeeds once the
                // reload finishes; the toast appears in both else cases.
                mWebView.reload();
                webError = false;
            }
            ToastUtils.showShort(R.string.network_not_available);
        }
    }

    public void initWeb() {
        mWebView.clearCache(true);

        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach webAction as the global object appAction; only its
        // @JavascriptInterface methods are callable.
        mWebView.addJavascriptInterface(new webAction(), "appAction");

        mWebView.setWebViewClient(new WebClient());
    }

    private void onOpenBrowserWeb(String url) {
        Utils.openInBrowser(getContext(), url);
    }

    public class webAction {

        @JavascriptInterface
        public void goWebBrowser(String webUrl) {
            onOpenBrowserWeb(webUrl);
            dismiss();
        }

        @JavascriptInterface
        public void closeWebBrowser() {
            dismiss();
        }
    }

    class WebClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.e("cc_test","onReceivedError: ");
            // Only the page itself failing counts, not an image or script. Stays true until show()
            // clears it.
            if (request.isForMainFrame()) {
                webError = true;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            Log.e("cc_test","onReceivedSslError: ");
            // Any SSL error, on any frame, marks the page failed; the base call cancels the load
            // rather than proceeding.
            webError = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.e("cc_test","onPageStarted, url: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.e("cc_test","onPageFinished, url: " + url);
            webLoaded = true;
        }
    }

    /*****************************************************************************************
     *   ------------------------------------dialog view--------------------------------------
     *****************************************************************************************/

    @Override
    public int getLayoutId() {
        return R.layout.web_hot_websites_dialg;
    }
}
