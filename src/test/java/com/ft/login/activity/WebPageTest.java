/*
 * Opens the invite page from the main activity's share entry and drives the H5Activity WebView by
 * hand. Robolectric's WebView fetches nothing. progress calls the registered chrome client, and
 * request and error build the arguments passed to the registered web client. The page stays hidden
 * until progress reaches 100. A failing sub-resource leaves it visible. A failing main-frame load
 * hides it behind an error view, and a click on that view reloads.
 */
package com.ft.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.api.ApiProxy;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class WebPageTest extends TestBase {

    /** What the WebView reports while a page loads, reaching newProgress. */
    static void progress(WebView view, int newProgress) {
        // Relies on the activity having set a WebChromeClient on the view.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, newProgress);
    }

    /**
     * Checks the intent targets H5Activity before building and setting up the activity with it.
     */
    static H5Activity open(Intent intent) {
        assertEquals(H5Activity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(H5Activity.class, intent).setup().get();
    }

    @Test
    public void invitePageShowsAndItsErrorViewReloads() {
        Shadowsocks main = startMain();
        click(main, R.id.share_layout);
        H5Activity page = open(nextStarted());
        WebView web = page.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);

        assertEquals(main.getString(R.string.invite_friends), text(page, R.id.title_text));
        // The URL is the server's share page with the stored invite code as the code query
        // parameter.
        assertEquals(server.baseUrl() + "/page/share?code=" + ApiProxy.INSTANCE.getInviteCode(), shadow.getLastLoadedUrl());
        assertFalse(visible(web));
        progress(web, 100);
        assertTrue(visible(web));
        // isForMainFrame false makes this an error on an embedded image rather than on the page.
        shadow.getWebViewClient().onReceivedError(web, request(server.baseUrl() + "/img/gone.png", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertTrue("an image that fails leaves the page", visible(web));

        // Dropping progress to 30 starts a new load, so the main-frame error lands mid-load and
        // the later 100 completes it with the error showing.
        progress(web, 30);
        shadow.getWebViewClient().onReceivedError(web, request(shadow.getLastLoadedUrl(), true), error(WebViewClient.ERROR_CONNECT));
        progress(web, 100);
        assertFalse(visible(web));
        assertEquals(page.getString(R.string.have_no_network), text(page, R.id.tv_description));
        // The error view is the second child of fl_content.
        View errorView = ((ViewGroup) page.findViewById(R.id.fl_content)).getChildAt(1);
        assertTrue(visible(errorView));
        errorView.performClick();
        // One click gives one reload; the error-free 100 that follows shows the page and hides the
        // error view.
        assertEquals(1, shadow.getReloadInvocations());
        progress(web, 100);
        assertTrue(visible(web));
        assertFalse(visible(errorView));
    }

    /**
     * Only the URL and the main-frame flag vary; the method is always GET and there are no
     * headers.
     */
    static WebResourceRequest request(String url, boolean page) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return page; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
    }
}
