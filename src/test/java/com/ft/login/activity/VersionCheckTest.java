/*
 * Sets the version record served by the local API server and checks how the app reacts. A newer
 * top_version flagged mandatory halts start-up: no user is created on the server, the VPN manager
 * stays uninitialised and no banner manager is made. The same flag with a version that is not
 * newer lets start-up reach login. The menu's version row toasts the latest-version text only when
 * the served version is not newer.
 */
package com.ft.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import androidx.recyclerview.widget.RecyclerView;
import com.dorvanix.vpnconnection.VpnConnectedManager;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.update.UpdateHelper;
import com.google.gson.JsonObject;
import host.AppLauncher;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VersionCheckTest extends TestBase {

    /**
     * Edits the server's data object in place, so the next version request sees the new values.
     */
    private JsonObject version(String top, int mandatory) {
        JsonObject v = server.data.getAsJsonObject("version");
        v.addProperty("top_version", top);
        v.addProperty("mandatory_upgrade", mandatory);
        return v;
    }

    @Test
    public void aNewerMandatoryVersionStopsStartup() throws Exception {
        version("040400", 1);
        ActivityController<Shadowsocks> controller = Robolectric.buildActivity(Shadowsocks.class).setup();
        Shadowsocks main = controller.get();
        UpdateHelper helper = (UpdateHelper) get(main, "updateHelper");
        Dialog start = (Dialog) get(main, "startDialog");
        // After the check, three more seconds pass so that any start-up step that would follow has
        // time to run before the absence checks.
        assertTrue(runUntil(helper::isVersionChecked));
        AppLauncher.runUntil(() -> false, 3000);
        // The start dialog was shown once and has since been dismissed.
        assertTrue(ShadowDialog.getShownDialogs().contains(start));
        assertFalse(start.isShowing());
        // An empty user store on the server means no account was created.
        assertTrue(server.users.isEmpty());
        assertFalse(VpnConnectedManager.getInstance().hasInit());
        assertNull(get(main, "bannerManager"));
        controller.pause().stop().destroy();
    }

    @Test
    public void aMandatoryFlagWithoutANewerVersionLetsStartupGoOn() {
        version("040305", 1);
        startMain();
        assertTrue(runUntil(() -> !server.users.isEmpty()));
    }

    @Test
    public void menuCheckVersionToastsLatestOnlyWhenTheServerIsNotNewer() throws Exception {
        version("040400", 0);
        Shadowsocks main = startMain();
        UpdateHelper helper = (UpdateHelper) get(main, "updateHelper");
        click(main, R.id.home_drawer_toggle);
        RecyclerView menu = main.findViewById(R.id.menu_recyclerview);
        // Waits until the menu has its three rows, so child 2 is the version row.
        assertTrue(runUntil(() -> menu.getChildCount() == 3));
        String latest = main.getString(R.string.latest_version);
        // 040400 is newer than the app, so no toast is expected. 040305 and 040300 are not newer,
        // so each gives the latest-version toast.
        for (String top : new String[] {"040400", "040305", "040300"}) {
            version(top, 0);
            // Both resets clear the previous round, so the waits below can't pass on an old toast
            // or an old checked flag.
            ShadowToast.reset();
            helper.reset();
            menu.getChildAt(2).performClick();
            assertTrue(runUntil(helper::isVersionChecked));
            assertEquals(top, top.equals("040400") ? null : latest, latestToast());
        }
    }
}
