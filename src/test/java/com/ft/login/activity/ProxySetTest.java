/*
 * Tests the proxy settings screen. Its two option switches save to VpnPreference. The two routing
 * switches work as a pair that sets the routing mode and makes a running VPN reconnect. The
 * per-app choice made in AppManagerActivity is saved, and the summary then reads partial. Each
 * check after a rebuild uses a freshly built activity, so the state it sees comes from the stored
 * preferences.
 */
package com.ft.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;
import com.dorvanix.vpnconnection.VpnConnectedManager;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.github.shadowsocks.utils.VpnPreference;
import java.time.Duration;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;

public class ProxySetTest extends TestBase {

    /**
     * Runs before each test; a null prepare result means no consent screen is needed, so a connect
     * tap goes straight ahead.
     */
    @Before
    public void freshPreferencesAndVpnConsented() {
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * Clicks the switch and returns it, so the caller can read whatever state the click left,
     * without assuming the starting value.
     */
    private static Switch toggle(ProxySetActivity activity, int id) {
        Switch s = activity.findViewById(id);
        s.performClick();
        return s;
    }

    @Test
    public void switchesPersist() {
        ProxySetActivity screen = Robolectric.buildActivity(ProxySetActivity.class).setup().get();
        // The starting values are not assumed; whatever each click produced must match the
        // preference and survive a rebuild.
        boolean auto = toggle(screen, R.id.is_auto).isChecked();
        boolean test = toggle(screen, R.id.do_test).isChecked();
        assertEquals(auto, VpnPreference.INSTANCE.getAutoConnect());
        assertEquals(test, VpnPreference.INSTANCE.getDoTest());

        ProxySetActivity again = Robolectric.buildActivity(ProxySetActivity.class).setup().get();
        assertEquals(auto, ((Switch) again.findViewById(R.id.is_auto)).isChecked());
        assertEquals(test, ((Switch) again.findViewById(R.id.do_test)).isChecked());
    }

    @Test
    public void routingPersistsAndReconnectsARunningVpn() {
        Shadowsocks main = startMain();
        makeVip(30);
        click(main, R.id.custom_float_button);
        VpnConnectedManager vpn = VpnConnectedManager.getInstance();
        assertTrue(runUntil(vpn::isRunning));

        ProxySetActivity screen = Robolectric.buildActivity(ProxySetActivity.class).setup().get();
        assertTrue(((Switch) screen.findViewById(R.id.intelligent_proxy)).isChecked());
        // Turning on global routing stores "all", unchecks intelligent routing and hides the app
        // chooser.
        toggle(screen, R.id.global_proxy);
        assertEquals("all", VpnPreference.INSTANCE.getRoutingMode());
        assertFalse(((Switch) screen.findViewById(R.id.intelligent_proxy)).isChecked());
        assertFalse(visible(screen.findViewById(R.id.choose_app)));
        // The running VPN must stop and then start again; idling the looper for two seconds lets
        // the delayed restart run.
        assertTrue(runUntil(() -> !vpn.isRunning()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(runUntil(vpn::isRunning));

        ProxySetActivity again = Robolectric.buildActivity(ProxySetActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.global_proxy)).isChecked());
        // Switching back to intelligent routing stores "gfwlist" and shows the app chooser again.
        toggle(again, R.id.intelligent_proxy);
        assertEquals("gfwlist", VpnPreference.INSTANCE.getRoutingMode());
        assertTrue(visible(again.findViewById(R.id.choose_app)));
    }

    @Test
    public void perAppChoicePersistsAndShowsPartial() {
        // A single launcher activity is registered, so the app list has exactly one row.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        pm.addActivityIfNotPresent(browser);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(browser, launcher);

        ActivityController<ProxySetActivity> controller = Robolectric.buildActivity(ProxySetActivity.class).setup();
        ProxySetActivity screen = controller.get();
        assertEquals(screen.getString(R.string.all_app), text(screen, R.id.choose_app_summary));
        click(screen, R.id.choose_app);
        Intent picker = nextStarted();
        assertEquals(AppManagerActivity.class.getName(), picker.getComponent().getClassName());

        // The settings screen is paused while the chooser is in front and resumed afterwards,
        // which is when its summary is read again.
        controller.pause();
        ActivityController<AppManagerActivity> apps = Robolectric.buildActivity(AppManagerActivity.class, picker).setup();
        ListView list = apps.get().findViewById(R.id.app_list);
        assertEquals(1, list.getCount());
        // Clicking the only row stores that package as the whole app set.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Collections.singleton("com.example.browser"), VpnPreference.INSTANCE.getAppProxySet());
        apps.pause().stop().destroy();
        controller.resume();
        assertEquals(screen.getString(R.string.partial_app), text(screen, R.id.choose_app_summary));

        // A new chooser built from the same intent must read the saved set back and show the row
        // as checked.
        ListView reopened = Robolectric.buildActivity(AppManagerActivity.class, picker).setup().get().findViewById(R.id.app_list);
        assertTrue(reopened.isItemChecked(0));
    }
}
