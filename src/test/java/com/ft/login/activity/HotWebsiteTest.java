/*
 * Tests the hot website entry on the main screen and the site dialog that follows the first VPN
 * consent. The entry's web dialog loads the configured hot_url. Until that page has finished
 * loading, a tap only shows a network toast; after it finishes, the dialog opens even if an image
 * on the page failed to load. Its appAction bridge either opens a URL in the browser or closes the
 * dialog. An empty hot_url hides the entry. disconnect is shared with ReportsTest so tests end
 * with the VPN stopped.
 */
package com.ft.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.dialog.H5HotWebsiteDialog;
import com.ft.login.dialog.coupon.OpenWebsiteDialog;
import com.google.gson.JsonObject;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;

public class HotWebsiteTest extends TestBase {

    private JsonObject configs() {
        // Edits made to the server's configs before startMain reach the app, which
        // noHotUrlHidesTheEntry relies on.
        return server.data.getAsJsonObject("configs");
    }

    /**
     * Taps the float button of a connected main screen and waits until the state text reads
     * vpn_start.
     */
    static void disconnect(Shadowsocks main) {
        click(main, R.id.custom_float_button);
        assertTrue(runUntil(() -> text(main, R.id.tv_connect_state).equals(main.getString(R.string.vpn_start))));
    }

    @Test
    public void hotUrlShowsTheEntryWhoseWebDialogOpensSitesOrCloses() throws Exception {
        Shadowsocks main = startMain();
        assertTrue(runUntil(() -> visible(main.findViewById(R.id.hot_website_layout1))));
        // The dialog is read from a private field with TestBase's get, because its WebView is
        // needed before the dialog is ever shown.
        H5HotWebsiteDialog dialog = (H5HotWebsiteDialog) get(main, "h5HotWebsiteDialog");
        WebView web = dialog.findViewById(R.id.hot_web_view);
        assertEquals(configs().get("hot_url").getAsString(), shadowOf(web).getLastLoadedUrl());

        // Before onPageFinished, the tap must not show the dialog and toasts network_not_available
        // instead.
        click(main, R.id.hot_website_layout1);
        assertFalse(dialog.isShowing());
        assertEquals(main.getString(R.string.network_not_available), latestToast());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // A load error for an image URL, reported after the page finished, must not stop the next
        // tap from opening the dialog.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebPageTest.request(server.baseUrl() + "/img/gone.png", false), WebPageTest.error(WebViewClient.ERROR_CONNECT));
        click(main, R.id.hot_website_layout1);
        assertTrue(dialog.isShowing());

        // The object registered under appAction is called directly, the way script on the page
        // would call it.
        H5HotWebsiteDialog.webAction bridge = (H5HotWebsiteDialog.webAction) shadowOf(web).getJavascriptInterface("appAction");
        // goWebBrowser starts an ACTION_VIEW intent for the given URL and dismisses the dialog.
        bridge.goWebBrowser(server.baseUrl() + "/page/faq");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "/page/faq", browser.getDataString());
        assertFalse(dialog.isShowing());

        click(main, R.id.hot_website_layout1);
        assertTrue(dialog.isShowing());
        // closeWebBrowser only dismisses the dialog; no activity is started.
        bridge.closeWebBrowser();
        assertFalse(dialog.isShowing());
        assertNull(nextStarted());
    }

    @Test
    public void noHotUrlHidesTheEntry() throws Exception {
        configs().addProperty("hot_url", "");
        Shadowsocks main = startMain();
        // updateConfigs is a private flag read reflectively; waiting for it ensures the configs
        // reply was handled before the entry's visibility is judged.
        assertTrue(runUntil(() -> {
            try {
                return (boolean) get(main, "updateConfigs");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        assertFalse(visible(main.findViewById(R.id.hot_website_layout1)));
    }

    @Test
    public void firstVpnConsentShowsTheSiteDialogWhoseTapOpensTheAppOrSite() {
        Shadowsocks main = startMain();
        assertTrue(runUntil(() -> visible(main.findViewById(R.id.hot_website_layout1))));
        JsonObject site = configs().getAsJsonArray("test_speed_websites").get(0).getAsJsonObject();
        // A non-null prepare result means consent is still needed, so connecting must start the
        // consent activity for a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        click(main, R.id.custom_float_button);
        // The left button of the dialog whose text starts with experiencing is the one that
        // proceeds to the consent request.
        dialogStartingWith(main.getString(R.string.experiencing)).findViewById(R.id.btn_left).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("android.net.vpn.CONSENT", consent.intent.getAction());

        // Clearing the prepare result before replying RESULT_OK lets the consent count as given,
        // so the connection goes ahead.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // Idling the main looper for 500 ms runs delayed posts before waiting for the
        // OpenWebsiteDialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(runUntil(() -> latestDialog() instanceof OpenWebsiteDialog && latestDialog().isShowing()));
        Dialog sites = latestDialog();
        ViewGroup icons = sites.findViewById(R.id.layout_content);
        // Exactly one icon is shown, and it is checked against the first configured
        // test_speed_websites entry.
        assertEquals(1, icons.getChildCount());

        // With no app installed for the site's package, the tap closes the dialog and opens
        // website_url in a browser.
        icons.getChildAt(0).performClick();
        assertFalse(sites.isShowing());
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(site.get("website_url").getAsString(), browser.getDataString());

        String pkg = site.get("package_name").getAsString();
        // Registering a launcher activity for the site's package_name makes the same icon start
        // that app instead of the browser.
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        icons.getChildAt(0).performClick();
        assertEquals(launcher, nextStarted().getComponent());
        disconnect(main);
    }
}
