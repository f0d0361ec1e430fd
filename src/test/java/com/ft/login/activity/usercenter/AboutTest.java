/*
 * Walks the three rows of AboutActivity. The first two start H5Activity for the terms and privacy
 * pages. Each page is built to check that its title matches the intent's title extra and which URL
 * it loaded. The third row starts LoginDeviceActivity, whose list for this non-VIP account holds
 * two rows. Rows and their text are read with UserCenterTest's helpers.
 */
package com.ft.login.activity.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.activity.H5Activity;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutTest extends TestBase {

    /**
     * Builds the page from the started intent and returns the URL its WebView last loaded, as
     * recorded by the shadow.
     */
    private String pageOf(Intent intent) {
        assertEquals(H5Activity.class.getName(), intent.getComponent().getClassName());
        H5Activity page = Robolectric.buildActivity(H5Activity.class, intent).setup().get();
        assertEquals(intent.getStringExtra("title"), text(page, R.id.title_text));
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void entriesOpenTermsPrivacyAndTheLoginDevices() {
        startMain();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        UserCenterTest.row(about, 0).performClick();
        Intent terms = nextStarted();
        assertEquals(about.getString(R.string.service_proxy), terms.getStringExtra("title"));
        assertEquals(server.baseUrl() + "/page/terms", pageOf(terms));
        UserCenterTest.row(about, 1).performClick();
        Intent privacy = nextStarted();
        assertEquals(about.getString(R.string.privacy_proxy), privacy.getStringExtra("title"));
        assertEquals(server.baseUrl() + "/page/privacy", pageOf(privacy));

        UserCenterTest.row(about, 2).performClick();
        Intent devices = nextStarted();
        assertEquals(LoginDeviceActivity.class.getName(), devices.getComponent().getClassName());
        LoginDeviceActivity list = Robolectric.buildActivity(LoginDeviceActivity.class, devices).setup().get();
        // The device list fills from an asynchronous request, so the test waits for exactly two
        // items.
        assertTrue(runUntil(() -> list.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.recycler_view).getAdapter().getItemCount() == 2));
        // Row 0 holds the non-VIP allowance text. Row 1 is this device, its title ending with the
        // current-device label.
        assertEquals(list.getString(R.string.user_devices_not_vip), UserCenterTest.text(UserCenterTest.row(list, 0), R.id.tv_allow_num));
        assertTrue(UserCenterTest.text(UserCenterTest.row(list, 1), R.id.tv_title).endsWith(list.getString(R.string.current_device)));
    }
}
