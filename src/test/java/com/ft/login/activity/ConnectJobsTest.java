/*
 * Runs the main screen against the local API server and Robolectric's VPN service shadow. Most
 * tests press the float button and answer the dialog found by its opening text. They then wait
 * with runUntil until both the state label and VpnConnectedManager agree, while reported() checks
 * what the client posted to the server's connect log. State shared between tests sits in
 * VpnConnectedManager, ApiProxy, NodeManager, VpnPreference and RxJava's plugins. The @After
 * method resets these so no test leaks a running VPN, a fake clock or auto-connect into the next.
 */
package com.ft.login.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ExpandableListView;
import com.dorvanix.vpnconnection.VpnConnectProtocolSSR;
import com.dorvanix.vpnconnection.VpnConnectedManager;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.activity.helper.NodeManager;
import com.ft.login.activity.usercenter.SwitchAccountActivity;
import com.ft.login.api.ApiProxy;
import com.ft.login.bean.UserInfoBean;
import com.github.shadowsocks.utils.VpnPreference;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import localserver.ApiServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** Connect, trial rules, route switch, node refresh, login errors, auto-connect. */
public class ConnectJobsTest extends TestBase {
    /** The node poll's Observable.interval runs on RxJava's computation scheduler (real time): tests advance this one. */
    private final TestScheduler pollClock = new TestScheduler();

    @Before
    public void freshPreferencesAndVpnConsented() throws Exception {
        // Robolectric returns this value from VpnService.prepare; null means consent is already
        // given, so tests connect without a consent screen unless they set an intent themselves.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopVpnAndResetRx() {
        // Stops any VPN a test left running and removes the fake computation scheduler;
        // auto-connect lives in VpnPreference, so it is switched off for the next test.
        VpnConnectedManager.getInstance().stop();
        RxJavaPlugins.reset();
        VpnPreference.INSTANCE.setAutoConnect(false);
    }

    private static boolean connected(Activity main) {
        // Connected needs both the label and a running manager, so a label updated before the
        // service is up does not count.
        return text(main, R.id.tv_connect_state).equals(main.getString(R.string.vpn_connected))
                && VpnConnectedManager.getInstance().isRunning();
    }

    /**
     * Like connected, this checks the label and the manager's state together.
     */
    private static boolean disconnected(Activity main) {
        return text(main, R.id.tv_connect_state).equals(main.getString(R.string.vpn_start))
                && VpnConnectedManager.getInstance().getConnectionState() == 4;
    }

    private static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // Called only for its side effect; the result is ignored because the condition always
        // holds.
        runUntil(() -> true);
    }

    private ApiServer.User user() {
        // Looks up the server-side record of the logged-in user by ApiProxy's user id; edits to it
        // change what the server answers on the next request.
        return server.users.get(ApiProxy.INSTANCE.getUserId());
    }

    /** Makes the server's user a VIP and reloads only the user's info (no node reload racing the test). */
    private void becomeVip() {
        user().level = 2;
        // The L suffix keeps the multiplication in long: 30 * 86400000 is 2,592,000,000 ms, above
        // the int maximum of 2,147,483,647.
        user().setmealExpiredAt = System.currentTimeMillis() + 30 * 86400000L;
        // Waiting for isVip confirms the refreshed info has arrived before the caller goes on.
        ApiProxy.INSTANCE.getUserInfo(app, ignore());
        assertTrue(runUntil(ApiProxy.INSTANCE::isVip));
    }

    private boolean reported(int serverId, int status) {
        // The report list is iterated while holding its lock, and values are compared as strings,
        // so reported(101, 1) matches server_id "101" with status "1".
        synchronized (server.connectReports) {
            for (Map<String, String> r : server.connectReports) {
                if (r.get("server_id").equals(String.valueOf(serverId)) && r.get("status").equals(String.valueOf(status))) return true;
            }
        }
        return false;
    }

    @Test
    public void connectGoesThroughConsentServiceAndTestThenDisconnects() {
        // A non-null prepare result makes the app ask for VPN consent through an activity started
        // for a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.PREPARE"));
        Shadowsocks main = startMain();
        click(main, R.id.custom_float_button);
        press(dialogStartingWith(main.getString(R.string.experiencing)), R.id.btn_left);

        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        // The consent request must use request code 1; consent is then marked as granted and
        // RESULT_OK is delivered, as after a user agrees.
        assertEquals(1, consent.requestCode);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // Half a second of main-looper time lets the delayed work after consent run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(runUntil(() -> connected(main) && reported(101, 1)));
        assertEquals(101, VpnPreference.INSTANCE.getConnectedServerId());

        // Pressing the same button while connected disconnects.
        click(main, R.id.custom_float_button);
        assertTrue(runUntil(() -> disconnected(main)));
    }

    @Test
    public void refusedConsentOrFailedConnectionTestLeavesTheVpnOff() {
        // The connection test URL points at a local address with nothing behind it, so any
        // connection test fails.
        server.data.getAsJsonObject("configs").addProperty("fq_test_url", "http://127.0.0.1:9/unreachable");
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.PREPARE"));
        Shadowsocks main = startMain();
        click(main, R.id.custom_float_button);
        press(dialogStartingWith(main.getString(R.string.experiencing)), R.id.btn_left);
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        // Cancelling consent must end in the disconnected state.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(runUntil(() -> disconnected(main)));

        ShadowVpnService.setPrepareResult(null);
        click(main, R.id.custom_float_button);
        press(dialogStartingWith(main.getString(R.string.experiencing)), R.id.btn_left);
        // With consent already granted, the client reaches the testing state. Eleven seconds of
        // looper time let the test against the unreachable URL give up, after which server 101
        // gets a status-0 report and the error toast shows.
        assertTrue(runUntil(() -> text(main, R.id.tv_connect_state).equals(main.getString(R.string.vpn_testing))));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(runUntil(() -> disconnected(main) && reported(101, 0)));
        assertEquals(main.getString(R.string.vpn_connect_test_error), latestToast());
    }

    @Test
    public void trialUserIsAskedFirstAndAnEndedTrialGetsTheServersMessage() {
        Shadowsocks main = startMain();
        click(main, R.id.custom_float_button);
        Dialog experiencing = dialogStartingWith(main.getString(R.string.experiencing));
        assertNotNull(experiencing);

        // The trial is expired on the server only after the ask-first dialog appears, so the
        // refusal must come from the check made after pressing it.
        user().expiredAt = System.currentTimeMillis() - 1000;
        press(experiencing, R.id.btn_left);
        assertTrue(runUntil(() -> dialogStartingWith(runout()) != null));
        assertTrue(runUntil(() -> disconnected(main)));
        // A refused trial reaches no connection attempt, so nothing is reported.
        assertTrue(server.connectReports.isEmpty());
    }

    private String runout() {
        return server.data.getAsJsonObject("configs").get("trial_runout_desc").getAsString();
    }

    @Test
    public void userWhoseTrialIsOverGoesStraightToTheRefusal() {
        // With zero trial seconds the ask-first dialog is skipped and the server's run-out message
        // appears at once.
        server.data.addProperty("trial_seconds", 0);
        Shadowsocks main = startMain();
        click(main, R.id.custom_float_button);
        assertTrue(runUntil(() -> dialogStartingWith(runout()) != null));
        assertNull(dialogStartingWith(main.getString(R.string.experiencing)));
        assertTrue(runUntil(() -> disconnected(main)));
    }

    @Test
    public void routeSwitchForVipSwitchesAndReconnectsForOthersPromptsVip() {
        Shadowsocks main = startMain();
        // A non-VIP tapping the route entry gets the VIP tip and no route list is opened.
        click(main, R.id.route_switch_layout);
        assertNotNull(dialogStartingWith(main.getString(R.string.router_vip_tip)));
        assertNull(nextStarted());

        becomeVip();
        click(main, R.id.custom_float_button);
        assertTrue(runUntil(() -> connected(main)));
        click(main, R.id.route_switch_layout);
        Intent started = nextStarted();
        assertEquals(RouteSwitchActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is replayed into a real RouteSwitchActivity so its list can be
        // clicked.
        RouteSwitchActivity routes = Robolectric.buildActivity(RouteSwitchActivity.class, started).setup().get();
        ExpandableListView list = routes.findViewById(R.id.route_switch_lv);
        assertTrue(runUntil(() -> list.getExpandableListAdapter() != null));
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // The click at flat position 2 is expected to pick Tokyo, server 102. Choosing it closes
        // the list, updates the main screen and, after a second of looper time, reconnects to the
        // new node.
        list.performItemClick(null, 2, 0);
        runUntil(() -> true);

        assertTrue(routes.isFinishing());
        assertEquals("Tokyo", text(main, R.id.tv_route_server));
        assertEquals(102, NodeManager.INSTANCE.getServerId());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(runUntil(() -> connected(main) && reported(102, 1)));
        assertEquals(102, VpnPreference.INSTANCE.getConnectedServerId());
    }

    @Test
    public void nonVipAllowedToListRoutesStillGetsTheVipPromptOnChoosing() {
        // This config value lets a non-VIP open the route list, but choosing an entry is still
        // refused: the list stays open and the server id remains 101.
        server.data.getAsJsonObject("configs").addProperty("ord_user_node_switch", 1);
        Shadowsocks main = startMain();
        click(main, R.id.route_switch_layout);
        RouteSwitchActivity routes = Robolectric.buildActivity(RouteSwitchActivity.class, nextStarted()).setup().get();
        ExpandableListView list = routes.findViewById(R.id.route_switch_lv);
        assertTrue(runUntil(() -> list.getExpandableListAdapter() != null));
        list.performItemClick(null, 2, 0);
        runUntil(() -> true);
        assertFalse(routes.isFinishing());
        assertNotNull(dialogStartingWith(main.getString(R.string.router_vip_tip)));
        assertEquals(101, NodeManager.INSTANCE.getServerId());
    }

    @Test
    public void vipNodePollUpdatesJamStateAndSwitchesToTheReplacement() {
        // Installed before startMain so the poll's interval subscribes on the test clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> pollClock);
        JsonObject node = server.data.getAsJsonArray("nodes").get(0).getAsJsonObject();
        // The jam flag is set before the start, yet the label must stay idle until the first poll
        // tick reports it.
        node.addProperty("jam_flag", 3);
        Shadowsocks main = startMain();
        becomeVip();
        assertEquals(main.getString(R.string.idle), text(main, R.id.tv_delay_state));

        pollClock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertTrue(runUntil(() -> text(main, R.id.tv_delay_state).equals(main.getString(R.string.busy))));
        assertEquals(101, NodeManager.INSTANCE.getServerId());

        // Marking the node down with a replacement id makes the next tick move the client to
        // server 104.
        node.addProperty("down", 1);
        node.addProperty("replace_server_id", 104);
        pollClock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertTrue(runUntil(() -> NodeManager.INSTANCE.getServerId() == 104));
        assertEquals("Singapore", text(main, R.id.tv_route_server));
        assertEquals(main.getString(R.string.route_switch_successfully), latestToast());
    }

    @Test
    public void vipPollStopsTheVpnWhenTheServerSaysTheServiceEnded() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> pollClock);
        Shadowsocks main = startMain();
        becomeVip();
        click(main, R.id.custom_float_button);
        assertTrue(runUntil(() -> connected(main)));
        // Level 1 with a past expiry makes the next poll answer that the service ended; the client
        // stops and shows the server's message.
        user().level = 1;
        user().expiredAt = System.currentTimeMillis() - 1000;
        pollClock.advanceTimeBy(60, TimeUnit.SECONDS);
        assertTrue(runUntil(() -> disconnected(main)));
        assertEquals("Your service has expired", latestToast());
    }

    @Test
    public void tokenErrorThatCannotBeRenewedOpensLogin() throws Exception {
        ((UserInfoBean) get(ApiProxy.INSTANCE, "userInfo")).setPwd_set(true);
        // The cached user info is marked as having a password before the activity starts; in that
        // case the test expects the failing token to lead to the login screen.
        Robolectric.buildActivity(Shadowsocks.class).setup();
        // A one-element array lets the lambda keep the intent it fetched, since lambdas capture
        // only effectively final locals; started intents are polled until one targets
        // SwitchAccountActivity.
        Intent[] login = new Intent[1];
        assertTrue(runUntil(() -> (login[0] = nextStarted()) != null
                && login[0].getComponent().getClassName().equals(SwitchAccountActivity.class.getName())));
        assertTrue(server.tokens.isEmpty());
    }

    @Test
    public void refreshOnTheLoginFailedDialogRetries() {
        JsonArray nodes = server.data.getAsJsonArray("nodes");
        // An empty node list makes the automatic login fail; the original array is kept so it can
        // be restored.
        server.data.add("nodes", new JsonArray());
        Shadowsocks main = Robolectric.buildActivity(Shadowsocks.class).setup().get();
        String failed = main.getString(R.string.auto_login_failed);
        assertTrue(runUntil(() -> dialogStartingWith(failed) != null));
        assertFalse(NodeManager.INSTANCE.getNodeUpdated());

        server.data.add("nodes", nodes);
        // The right-hand button retries, which now loads the restored nodes.
        press(dialogStartingWith(failed), R.id.btn_right);
        assertTrue(runUntil(() -> NodeManager.INSTANCE.getNodeUpdated()));
        assertEquals(101, NodeManager.INSTANCE.getServerId());
    }

    @Test
    public void autoConnectConnectsOnceTheNodesAreLoaded() {
        ActivityController<Shadowsocks> first = mainController();
        becomeVip();
        first.pause().stop().destroy();
        // Auto-connect is enabled only after the first activity is gone, so the connect must come
        // from the second start once its nodes load.
        VpnPreference.INSTANCE.setAutoConnect(true);

        Shadowsocks main = Robolectric.buildActivity(Shadowsocks.class).setup().get();
        assertTrue(runUntil(() -> connected(main) && reported(101, 1)));
    }

    @Test
    public void eachProtocolIsReadyOnlyBetweenInitAndDestroy() {
        VpnConnectedManager vpn = VpnConnectedManager.getInstance();
        // Protocol type 2 is checked through the manager's init and destroy; the type is set back
        // to 1 before the SSR check.
        vpn.setProtocolType(2);
        vpn.init(app);
        assertTrue(vpn.hasInit());
        vpn.destroy();
        vpn.setProtocolType(1);

        VpnConnectProtocolSSR ssr = new VpnConnectProtocolSSR(app);
        // initProtocol finishes asynchronously, so inited is awaited, while destroyProtocol clears
        // it at once.
        ssr.initProtocol();
        assertTrue(runUntil(ssr::inited));
        ssr.destroyProtocol();
        assertFalse(ssr.inited());
    }
}
