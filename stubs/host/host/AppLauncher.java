// Stands in for the Android device that hosts the app: under Robolectric it starts the local API
// server, launches the launcher activity, binds the VPN service for bindService and runs the main
// looper, then prints the texts the main screen shows and writes target/main-screen.png.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ft.login.activity.Shadowsocks;
import com.ft.login.activity.helper.NodeManager;
import com.ft.login.api.ApiProxy;
import com.github.shadowsocks.ShadowsocksApplication;
import com.github.shadowsocks.ShadowsocksVpnService;
import com.github.shadowsocks.utils.Constants;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import localserver.ApiServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    public static ApiServer server;

    /** Starts the local API server once per process on the port (0: a free one) and points the app at it. */
    public static ApiServer startServer(int port) {
        if (server == null) {
            server = new ApiServer(new File("stubs/server/server-data.json"));
            server.start(port);
        }
        Constants.URL_SERVER_PROXY = server.baseUrl();
        Constants.URL_CGI2 = Constants.URL_SERVER_PROXY + "/api/v2";
        Constants.URL_CGI1 = Constants.URL_CGI2;
        return server;
    }

    /** The host's part of bindService: hands the app the VPN service's binder. */
    public static ShadowsocksVpnService bindVpnService() {
        ShadowsocksVpnService service = Robolectric.setupService(ShadowsocksVpnService.class);
        ShadowsocksApplication app = ShadowsocksApplication.app;
        Intent intent = new Intent(app, ShadowsocksVpnService.class).setAction(ShadowsocksVpnService.ACTION);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ShadowsocksVpnService.class), service.onBind(intent));
        return service;
    }

    /** Runs the main looper until the condition holds or the time (real ms) is up. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void launch() throws Exception {
        startServer(Integer.getInteger("port", 8360));
        shadowOf(ShadowsocksApplication.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        bindVpnService();
        Activity activity = Robolectric.buildActivity(Shadowsocks.class).setup().get();
        runUntil(() -> ApiProxy.INSTANCE.getUserId() > 0 && NodeManager.INSTANCE.getNodeUpdated(), 15000);
        runUntil(() -> false, 1000);
        View root = activity.getWindow().getDecorView();
        System.out.println("Main screen:");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
        server.stop();
    }
}
