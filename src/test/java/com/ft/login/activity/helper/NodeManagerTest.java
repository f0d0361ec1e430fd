/*
 * Exercises NodeManager against the local API server and the profile database. The first test
 * loads the node list, then feeds hand-written lists to saveServerList. It checks which node
 * becomes the default, that old rows are replaced, that nodes without an address are dropped, and
 * that an empty server answer keeps the stored nodes. The second test shows that a non-VIP gets
 * the default node, and that connecting moves the default. A VIP keeps the chosen node, saved
 * under serveId, while the default stays put. Both tests log in first.
 */
package com.ft.login.activity.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ft.login.TestBase;
import com.ft.login.api.ApiProxy;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.ServerInfoData;
import com.ft.login.bean.UserInfoBean;
import com.github.shadowsocks.database.DatabaseManager;
import com.github.shadowsocks.database.ProfileManager;
import com.github.shadowsocks.utils.AppSharePreferenceUtils;
import com.github.shadowsocks.utils.Constants;
import com.github.shadowsocks.utils.Encryptor;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import java.util.List;
import localserver.ApiServer;
import org.junit.Test;

public class NodeManagerTest extends TestBase {
    private final NodeManager nodes = NodeManager.INSTANCE;

    /**
     * Reply receives the callback; await blocks until it arrives and returns the same Reply, so
     * resp or code can be read.
     */
    private Reply<BaseDataResponse<List<ServerInfoData>>> loadNodes() {
        Reply<BaseDataResponse<List<ServerInfoData>>> reply = new Reply<>();
        nodes.updateNodeList(app, reply);
        return reply.await();
    }

    /**
     * Fails with a named id instead of returning null, so a missing node does not surface later as
     * a NullPointerException.
     */
    private static ServerInfoData node(List<ServerInfoData> list, int serverId) {
        for (ServerInfoData n : list) if (n.getServer_id() == serverId) return n;
        throw new AssertionError("no node " + serverId);
    }

    private static List<ServerInfoData> list(String json) {
        // Gson's fromJson parses leniently, which accepts the unquoted keys and single-quoted
        // strings in the literals below.
        return new Gson().fromJson(json, new TypeToken<List<ServerInfoData>>() {}.getType());
    }

    @Test
    public void theNodeListStoresTheDefaultNodeAndDecryptsItsAddress() {
        logIn();
        ProfileManager db = DatabaseManager.INSTANCE.getProfileManager();
        assertEquals(200, loadNodes().resp.getStatus_code());

        assertTrue(nodes.getNodeUpdated());
        assertEquals(101, nodes.getServerId());
        assertEquals(101, db.getDefaultProfile().server_id);
        // The address stored for default node 101 decrypts to the loopback address.
        assertEquals("127.0.0.1", nodes.currentServerIp());
        assertEquals("", Encryptor.decrypt(Constants.aeskey, Constants.aesiv, "bm55WUThB4C1mDMcDP=="));

        // Node 7 has an empty address. Node 9 carries default_server 1, so it wins over node 8,
        // which comes before it in the list.
        nodes.saveServerList(list("[{server_id:7,server_ip:''},{server_id:8,server_ip:'a'},{server_id:9,server_ip:'b',default_server:1}]"));
        assertNull("old rows are replaced", db.getProfileByServerId(101));
        assertNull("a node without an address is skipped", db.getProfileByServerId(7));
        assertEquals(9, nodes.getServerId());
        assertEquals(9, db.getDefaultProfile().server_id);

        // With no node flagged, the first node in the list, 8, becomes the default.
        nodes.saveServerList(list("[{server_id:8,server_ip:'a'},{server_id:9,server_ip:'b'}]"));
        assertEquals("no default flagged: the first node", 8, nodes.getServerId());
        assertEquals(8, db.getDefaultProfile().server_id);

        // Replacing the server's nodes with an empty array makes the load report code -1.
        server.data.add("nodes", new JsonArray());
        assertEquals(-1, loadNodes().code.intValue());
        assertNotNull("an empty answer keeps the stored nodes", db.getProfileByServerId(9));
    }

    @Test
    public void currentProfileAndConnectServerFollowVip() {
        logIn();
        ProfileManager db = DatabaseManager.INSTANCE.getProfileManager();
        List<ServerInfoData> list = loadNodes().resp.getData();

        // switchProfile returns a profile for 102, yet the non-VIP's current server stays the
        // default, 101, and is not marked as user-selected.
        assertNotNull(nodes.switchProfile(102));
        assertEquals("a non-VIP always gets the default node", 101, nodes.getServerId());
        assertFalse(nodes.isNodeUserSelected());

        nodes.connectServer(node(list, 104));
        assertEquals("the node connected becomes the default", 104, nodes.getServerId());
        assertEquals(104, db.getDefaultProfile().server_id);
        assertEquals(db.getProfileByServerId(104).id, nodes.currentProfile().id);

        // Level 2 with a plan running one more day, then a fresh user-info fetch, makes the app
        // treat the account as VIP. The earlier switch to 102 then takes effect.
        ApiServer.User user = server.users.get(ApiProxy.INSTANCE.getUserId());
        user.level = 2;
        user.setmealExpiredAt = System.currentTimeMillis() + 86400000L;
        Reply<BaseDataResponse<UserInfoBean>> info = new Reply<>();
        ApiProxy.INSTANCE.getUserInfo(app, info);
        info.await();
        assertEquals("a VIP gets the node chosen", 102, nodes.getServerId());
        assertTrue(nodes.isNodeUserSelected());

        nodes.connectServer(node(list, 103));
        assertEquals(103, nodes.getServerId());
        // A VIP's chosen node is kept in preferences under serveId.
        assertEquals(103, AppSharePreferenceUtils.INSTANCE.getInt("serveId", -1));
        assertEquals("a VIP's connection leaves the default alone", 104, db.getDefaultProfile().server_id);

        // saveServerList rewrites the rows, yet the current profile still resolves to node 102's
        // row.
        nodes.switchProfile(102);
        nodes.saveServerList(list);
        assertEquals(db.getProfileByServerId(102).id, nodes.currentProfile().id);
    }
}
