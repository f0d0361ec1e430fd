package com.ft.login;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.dorvanix.vpnconnection.VpnConnectedManager;
import com.ft.login.activity.Shadowsocks;
import com.ft.login.activity.helper.ADManager;
import com.ft.login.activity.helper.ConfigsHelper;
import com.ft.login.activity.helper.NodeManager;
import com.ft.login.api.ApiProxy;
import com.ft.login.bean.UserInfoBean;
import com.github.shadowsocks.ShadowsocksApplication;
import com.github.shadowsocks.database.AccountManager;
import com.github.shadowsocks.database.DBHelper;
import com.github.shadowsocks.database.DatabaseManager;
import com.github.shadowsocks.database.ProfileManager;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import host.AppLauncher;
import localserver.ApiServer;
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
    protected ApiServer server;
    protected ShadowsocksApplication app;

    @Before
    public void startServer() throws Exception {
        AppLauncher.server = null;
        server = AppLauncher.startServer(0);
        app = ShadowsocksApplication.app;
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppLauncher.bindVpnService();
        set(ApiProxy.INSTANCE, "userInfo", new UserInfoBean());
        ((AtomicReference<String>) get(ApiProxy.INSTANCE, "accessToken")).set("");
        set(ConfigsHelper.INSTANCE, "config", null);
        set(NodeManager.INSTANCE, "selectedServerId", -1);
        set(NodeManager.INSTANCE, "selectedProfile", null);
        set(NodeManager.INSTANCE, "defaultProfile", null);
        set(NodeManager.INSTANCE, "nodeUpdated", false);
        ADManager.INSTANCE.getBannerAdList().clear();
        VpnConnectedManager.getInstance().destroy();
        DatabaseManager.INSTANCE.setProfileManager(new ProfileManager(new DBHelper(app)));
        DatabaseManager.INSTANCE.setAccountManager(new AccountManager(new DBHelper(app)));
    }

    @After
    public void stopServer() {
        VpnConnectedManager.getInstance().destroy();
        server.stop();
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    protected static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    protected static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    protected static boolean runUntil(BooleanSupplier condition) {
        return AppLauncher.runUntil(condition, 15000);
    }

    /** Starts the main screen and runs it until the user is logged in and the nodes are loaded. */
    protected Shadowsocks startMain() {
        ActivityController<Shadowsocks> controller = Robolectric.buildActivity(Shadowsocks.class).setup();
        if (!runUntil(() -> ApiProxy.INSTANCE.getUserId() > 0
                && DatabaseManager.INSTANCE.getProfileManager().getDefaultProfile() != null)) {
            throw new AssertionError("main screen did not load");
        }
        return controller.get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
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

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
