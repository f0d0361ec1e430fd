/*
 * Shows the web page passed as the "page" extra in a WebView, with an EmptyViewManager overlay for
 * loading and network-error states. onProgressChanged switches between the loading view and the
 * page. Once showErrorView sets NETWORK_ERROR, that state stays until refreshData sets LOADING and
 * reloads. The title comes from the "title" extra, or from the page's own title when no extra was
 * given. onDestroy detaches and destroys the WebView before the base cleanup runs.
 */
package com.ft.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ft.login.R;
import com.ft.login.base.BaseActivity;
import com.ft.login.dialog.coupon.EmptyType;
import com.ft.login.dialog.coupon.EmptyViewManager;
import com.ft.login.utils.AndroidBug5497Workaround;
import com.github.shadowsocks.utils.LogUtil;
import com.github.shadowsocks.utils.StringUtils;

public class H5Activity extends BaseActivity implements EmptyViewManager.OnRefreshListener {

    private WebView mWebView;
    private EmptyViewManager emptyViewManager;

    private String pageUrl = "";

    private String intent_title = "";

    /**
     * Both extras are read back in onCreate; a null or empty title lets the page's own title be
     * used.
     */
    public static void launch(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, H5Activity.class);
        intent.putExtra("title", title);
        intent.putExtra("page", url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        intent_title = getIntent().getStringExtra("title");
        super.onCreate(savedInstanceState);
        AndroidBug5497Workaround.assistActivity(this);
        emptyViewManager = new EmptyViewManager(this, (ViewGroup) findViewById(R.id.fl_content), this);
        emptyViewManager.setType(EmptyType.LOADING);
        if (!TextUtils.isEmpty(intent_title)) {
            setTitleText(intent_title);
        }
        pageUrl = getIntent().getStringExtra("page");
        findViewById(R.id.title_back).setOnClickListener(this);
        init();
        // A zero color plus zero background alpha makes the WebView transparent over the layout
        // behind it.
        mWebView.setBackgroundColor(0);
        mWebView.getBackground().setAlpha(0);
        mWebView.loadUrl(pageUrl);
        // The WebView stays hidden behind the loading view until progress reaches 100.
        emptyViewManager.setVisible(true);
        mWebView.setVisibility(View.GONE);
    }

    private void init() {
        mWebView = findViewById(R.id.webView);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("GBK");
        settings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes each load and reload fetch from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new WebViewClient() { //设置否则不是当前应用打开
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                statPV();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors for any resource are logged; only the check below decides whether the
                // error view appears.
                Log.e("cc_test", "onReceivedError: request:" + request.getUrl() + ", error:" + error.getErrorCode() + ", message: " + error.getDescription());
                int errorCode = error.getErrorCode();
                // -6 ERROR_CONNECT 无法连接到服务器
                // -2 ERROR_HOST_LOOKUP 无法解析服务器地址
                // Only the page itself failing shows the error view, not an image or script.
                if (request.isForMainFrame() && (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT)) {
                    showErrorView();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }
        });


        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back on key down closes the activity instead of stepping back through WebView
                // history, and returning false lets the event continue.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    finish();
                    return false;
                }
                return false;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                LogUtil.e("cc_test", "progress changed: " + newProgress);

                // Progress is ignored while the error view is up, so a later 100 cannot hide it;
                // refreshData sets the type back to LOADING first.
                if (emptyViewManager.getType() != EmptyType.NETWORK_ERROR) {
                    // At 100 the overlay hides and the page shows. Any lower value hides the page
                    // as INVISIBLE, which keeps its layout, behind the loading view.
                    if (newProgress == 100) {
                        emptyViewManager.setVisible(false);
                        emptyViewManager.setType(EmptyType.SUCCESS);
                        mWebView.setVisibility(View.VISIBLE);
                    } else {
                        mWebView.setVisibility(View.INVISIBLE);
                        emptyViewManager.setType(EmptyType.LOADING);
                        emptyViewManager.setVisible(true);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A title from the intent wins; the page's title is used only when no intent title
                // was given and the page title is non-empty.
                if (TextUtils.isEmpty(intent_title)) {
                    if (!StringUtils.isEmpty(title)) {
                        setTitleText(title);
                    }
                }
                super.onReceivedTitle(view, title);
            }
        });
    }

    @Override
    protected int getPageId() {
        // Only the exact title 邀请好友 gets page id 105; every other page gets 0.
        if (intent_title.equals("邀请好友")) {
            return 105;
        }
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.h5_layout;
    }

    protected boolean isLoading() {
        return emptyViewManager.getType() == EmptyType.LOADING;
    }

    private void showErrorView() {
        mWebView.setVisibility(View.GONE);
        emptyViewManager.setType(EmptyType.NETWORK_ERROR);
        emptyViewManager.setVisible(true);
    }

    @Override
    protected void mOnClick(View v) {
        if (v.getId() == R.id.title_back) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The clients are removed first so no callbacks reach this activity during teardown, and
        // the view is detached from its parent before destroy.
        if (mWebView != null) {
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.clearFormData();
            ViewParent parent = mWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebView);
            }
            mWebView.stopLoading();
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.clearView();
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void refreshData() {
        // Setting LOADING lets onProgressChanged drive the overlay again during the reload.
        emptyViewManager.setType(EmptyType.LOADING);
        mWebView.reload();
    }
}
