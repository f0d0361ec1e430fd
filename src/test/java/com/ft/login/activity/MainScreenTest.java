/*
 * Starts the main screen against the test server and checks what a new non-VIP user sees: a trial
 * is available, smart route is selected, the free-time panel shows a non-empty time, and the
 * connect button is visible. It also checks that a stored profile exists for every server_id in
 * the server's nodes list.
 */
package com.ft.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.api.ApiProxy;
import com.github.shadowsocks.database.DatabaseManager;
import com.google.gson.JsonElement;
import org.junit.Test;

public class MainScreenTest extends TestBase {

    @Test
    public void startLogsInLoadsNodesAndShowsTheTrial() {
        Shadowsocks main = startMain();

        assertFalse(ApiProxy.INSTANCE.isVip());
        assertTrue(ApiProxy.INSTANCE.canTry());
        assertEquals(main.getString(R.string.smart_route), text(main, R.id.tv_route_server));
        assertTrue(visible(main.findViewById(R.id.free_time_layout)));
        assertFalse(text(main, R.id.time_tv).isEmpty());
        assertTrue(visible(main.findViewById(R.id.custom_float_button)));
        for (JsonElement node : server.data.getAsJsonArray("nodes")) {
            int serverId = node.getAsJsonObject().get("server_id").getAsInt();
            assertNotNull(DatabaseManager.INSTANCE.getProfileManager().getProfileByServerId(serverId));
        }
    }
}
