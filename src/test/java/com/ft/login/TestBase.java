/*
 * A base for Robolectric tests of the app against a local ApiServer. Before each test it starts
 * the server, binds the VPN service and resets the app's singletons by reflection: ApiProxy state,
 * node selection, database managers, preferences and the EventBus. It also tracks every activity
 * created. After the test it destroys the activities still alive, then tears down the VPN manager,
 * the SOCKS relay and the server. The helpers drive the main looper through AppLauncher.runUntil,
 * read views, dialogs and toasts, and edit server-side users so that tests can set up cases.
 */
package com.ft.login;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.test.platform.app.InstrumentationRegistry;
import android.view.View;
import android.widget.TextView;
import com.dorvanix.vpnconnection.VpnConnectedManager;
import com.ft.login.activity.Shadowsocks;
import com.ft.login.activity.helper.ADManager;
import com.ft.login.activity.helper.ConfigsHelper;
import com.ft.login.activity.helper.NodeManager;
import com.ft.login.api.ApiProxy;
import com.ft.login.bean.BaseJsonResponse;
import com.ft.login.bean.UserInfoBean;
import com.ft.login.http.HttpSend;
import com.ft.login.utils.AdPreference;
import com.github.shadowsocks.ShadowsocksApplication;
import com.github.shadowsocks.database.AccountManager;
import com.github.shadowsocks.database.DBHelper;
import com.github.shadowsocks.database.DatabaseManager;
import com.github.shadowsocks.database.ProfileManager;
import com.github.shadowsocks.tunnel.LocalSocksRelay;
import com.github.shadowsocks.utils.MD5Utils;
import com.github.shadowsocks.utils.SharedPreferencesUtils;
import com.github.shadowsocks.utils.VpnPreference;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import host.AppLauncher;
import localserver.ApiServer;
import me.dozen.dpreference.DPreference;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each test gets a fresh local API server, the app pointed at it and the app's singletons reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    /**
     * The server's users map is where addUser and makeVip set up accounts.
     */
    protected ApiServer server;
    protected ShadowsocksApplication app;
    /**
     * Filled by the lifecycle callback on creation and emptied on destruction, so it holds only
     * activities still alive.
     */
    private final List<Activity> activities = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Cleared first so that the static field refers to the server started by this test.
        AppLauncher.server = null;
        server = AppLauncher.startServer(0);
        app = ShadowsocksApplication.app;
        // Granted on the application's shadow so that code checking storage permission runs as
        // though the user allowed it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppLauncher.bindVpnService();
        set(ApiProxy.INSTANCE, "userInfo", new UserInfoBean());
        ((AtomicReference<String>) get(ApiProxy.INSTANCE, "accessToken")).set("");
        set(ConfigsHelper.INSTANCE, "config", null);
        set(NodeManager.INSTANCE, "selectedServerId", -1);
        set(NodeManager.INSTANCE, "selectedProfileId", -1);
        set(NodeManager.INSTANCE, "selectedProfile", null);
        set(NodeManager.INSTANCE, "defaultProfile", null);
        set(NodeManager.INSTANCE, "nodeUpdated", false);
        // Banner ads and listeners are cleared so that an earlier test's ads and callbacks do not
        // reach this one.
        ADManager.INSTANCE.getBannerAdList().clear();
        VpnConnectedManager.getInstance().destroy();
        // Fresh managers with fresh helpers on this test's application.
        DatabaseManager.INSTANCE.setProfileManager(new ProfileManager(new DBHelper(app)));
        DatabaseManager.INSTANCE.setAccountManager(new AccountManager(new DBHelper(app)));
        // Clearing the static instance makes the next getInstance build over this test's
        // application context.
        field(SharedPreferencesUtils.class, "instance").set(null, null);
        field(AdPreference.class, "adPreference").set(null, null);
        // The file name is the one PreferenceManager uses for the default preferences, so
        // VpnPreference and SharedPreferencesUtils share the same store.
        VpnPreference.INSTANCE.setDefaultDPreference(new DPreference(app, app.getPackageName() + "_preferences"));
        ((List<?>) get(ADManager.INSTANCE, "bannerListeners")).clear();
        new File(ADManager.INSTANCE.getCachePath()).mkdirs();
        // Sets Robolectric's SystemClock to the wall clock, so it agrees with the
        // System.currentTimeMillis times addUser and makeVip put on users.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // With the static bus cleared, EventBus.getDefault builds a new bus with no subscribers
        // left from earlier tests.
        field(EventBus.class, "defaultInstance").set(null, null);
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { activities.add(activity); }
            public void onActivityDestroyed(Activity activity) { activities.remove(activity); }
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        });
    }

    @After
    public void stopServer() {
        // A copy is iterated because each destroy fires onActivityDestroyed, which removes the
        // activity from the list.
        for (Activity activity : new ArrayList<>(activities)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
        VpnConnectedManager.getInstance().destroy();
        // Activities are destroyed before the relay and the server stop.
        LocalSocksRelay.stop();
        server.stop();
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, not inherited ones;
     * setAccessible opens private fields.
     */
    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Looks the field up on the runtime class of target, so it must be declared there.
     */
    protected static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    protected static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /**
     * Callers treat a false result as the condition never becoming true, and fail.
     */
    protected static boolean runUntil(BooleanSupplier condition) {
        return AppLauncher.runUntil(condition, 15000);
    }

    /** Starts the main screen and runs it until the user is logged in and the nodes are loaded. */
    protected Shadowsocks startMain() {
        return mainController().get();
    }

    /**
     * The view must be a TextView, or the cast throws.
     */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The condition is never true and the limit is 0, so this only lets AppLauncher.runUntil
        // process what the click queued, without waiting for anything.
        AppLauncher.runUntil(() -> false, 0);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Each call takes the next recorded intent off the shadow's queue, or null when there is none.
     */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * INVISIBLE and GONE both count as not visible.
     */
    protected static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** As startMain; an earlier screen's requests end first, as their replies go to every main screen. */
    protected ActivityController<Shadowsocks> mainController() {
        // Waits until HttpSend's client has no running calls, so that replies to an earlier
        // screen's requests cannot land on this one.
        runUntil(() -> HttpSend.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
        AppLauncher.runUntil(() -> false, 0);
        // setup drives the activity through create, start and resume.
        ActivityController<Shadowsocks> controller = Robolectric.buildActivity(Shadowsocks.class).setup();
        // Loaded means a user id above 0, the node list updated, and at least one profile row,
        // since getDefaultProfile falls back to the first row.
        if (!runUntil(() -> ApiProxy.INSTANCE.getUserId() > 0 && NodeManager.INSTANCE.getNodeUpdated()
                && DatabaseManager.INSTANCE.getProfileManager().getDefaultProfile() != null)) {
            throw new AssertionError("main screen did not load");
        }
        return controller;
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A listener that ignores the answer, for setting up a case through the app's own ApiProxy calls. */
    protected static <T extends BaseJsonResponse> ApiProxy.RequestListener<T> ignore() {
        return new ApiProxy.RequestListener<T>() {
            public void onSuccess(T resp) {}
            public void onLoginRequired() {}
            public void onFailed(int code, String message) {}
        };
    }

    /** Logs the app in as this device's own user (users/info, then the interceptor's auto_login). */
    protected void logIn() {
        // The UDID is ensured first, since getUserInfo logs in as this device.
        com.ft.login.utils.UdidHelper.INSTANCE.ensureUdid();
        ApiProxy.INSTANCE.getUserInfo(app, ignore());
        if (!runUntil(() -> ApiProxy.INSTANCE.getUserId() > 0)) throw new AssertionError("not logged in");
    }

    /** Adds an account with an email and a password (and a running trial) to the server. */
    protected ApiServer.User addUser(String email, String password) {
        ApiServer.User u = new ApiServer.User();
        // Ids follow the map's size: the first user gets id 1000, digital id 20001000 and invite
        // code "INV1000".
        u.id = 1000 + server.users.size();
        u.digitalId = 20000000 + u.id;
        u.inviteCode = "INV" + u.id;
        u.email = email;
        // The server keeps the lower-case hex MD5 of the password, not the plain text.
        u.password = MD5Utils.md5(password);
        // The account and its trial start now, and the trial ends 86400000 ms, one day, later.
        u.createdAt = u.tryBeginAt = System.currentTimeMillis();
        u.expiredAt = u.createdAt + 86400000L;
        server.users.put(u.id, u);
        return u;
    }

    /** Whether ApiProxy has a request to this api/v2 path queued or running. */
    protected static boolean requesting(String path) throws Exception {
        // Reads ApiProxy's own OkHttp client by reflection; it is a different client from
        // HttpSend's, which mainController waits on.
        okhttp3.Dispatcher d = ((okhttp3.OkHttpClient) get(ApiProxy.INSTANCE, "client")).dispatcher();
        List<okhttp3.Call> calls = new ArrayList<>(d.queuedCalls());
        calls.addAll(d.runningCalls());
        // Matches on the path's end, so requesting("users/info") matches any request to
        // .../api/v2/users/info.
        return calls.stream().anyMatch(c -> c.request().url().encodedPath().endsWith("/api/v2/" + path));
    }

    /** Keeps what an ApiProxy call answers; await() runs the main looper until the answer is in. */
    public static class Reply<T extends BaseJsonResponse> implements ApiProxy.RequestListener<T> {
        /**
         * Set by onSuccess; together with code and loginRequired, any one of them ends await.
         */
        public T resp;
        public Integer code;
        public String message;
        public boolean loginRequired;

        public Reply<T> await() {
            if (!runUntil(() -> resp != null || code != null || loginRequired)) throw new AssertionError("no answer");
            return this;
        }

        public void onSuccess(T resp) { this.resp = resp; }
        public void onLoginRequired() { loginRequired = true; }
        public void onFailed(int code, String message) { this.code = code; this.message = message; }
    }

    /** Makes the (only) user VIP for the given days on the server; the main screen reloads the user as after a payment. */
    protected void makeVip(int days) {
        // Takes the first user the map yields; an empty map throws NoSuchElementException.
        ApiServer.User u = server.users.values().iterator().next();
        // Level 2 together with a future setmeal expiry is what this helper sets to make the user
        // VIP.
        u.level = 2;
        // The long literal keeps the product in long arithmetic: 30 days is 2,592,000,000 ms, more
        // than an int holds.
        u.setmealExpiredAt = System.currentTimeMillis() + days * 86400000L;
        // A PayReturnEvent on the default bus makes the main screen reload the user, as after a
        // payment.
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.dorvanix.event.PayReturnEvent());
        if (!runUntil(ApiProxy.INSTANCE::isVip)) throw new AssertionError("user info not reloaded");
    }

    /** The views under root with this id and, if text is not null, this text. */
    protected static List<View> views(View root, int id, String text) {
        List<View> found = new ArrayList<>();
        // The text check casts root to TextView, so a non-null text works only when every view
        // with this id is a TextView.
        if (root.getId() == id && (text == null || ((TextView) root).getText().toString().equals(text))) found.add(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            // Depth first, with a parent listed before its children.
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), id, text));
        }
        return found;
    }

    /** The showing dialog whose prompt_content starts with this text, or null. */
    protected static Dialog dialogStartingWith(String text) {
        // Shown dialogs include ones later dismissed, hence the isShowing check; a dialog without
        // prompt_content is skipped through the null check.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView content = d.findViewById(com.ft.login.R.id.prompt_content);
            if (d.isShowing() && content != null && content.getText().toString().startsWith(text)) return d;
        }
        return null;
    }
}
