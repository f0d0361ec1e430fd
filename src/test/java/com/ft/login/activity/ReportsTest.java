/*
 * Checks that reports reach the test server. Launch produces a launch stat, logs, and an upload of
 * the newest crash file, after which the crash directory is emptied. Tapping the hot website entry
 * and connecting produce further logs, events and a connect stat. Submitting a payment records a
 * pay stat whose price equals the order amount. A signed post that carries only data fields
 * arrives at the URL it was given.
 */
package com.ft.login.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.api.ApiProxy;
import com.ft.login.http.HttpSend;
import com.github.shadowsocks.utils.Constants;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

public class ReportsTest extends TestBase {

    /**
     * Streams the list while holding its monitor; a match needs both the given key's value and a
     * user_id equal to the current user's id.
     */
    private static boolean has(List<Map<String, String>> list, String key, String value) {
        synchronized (list) {
            return list.stream().anyMatch(m -> value.equals(m.get(key))
                    && String.valueOf(ApiProxy.INSTANCE.getUserId()).equals(m.get("user_id")));
        }
    }

    @Test
    public void launchConnectLogsEventsAndTheCrashLogReachTheServer() throws Exception {
        File crashDir = new File(app.getExternalCacheDir(), "crashLog");
        crashDir.mkdirs();
        File old = new File(crashDir, "crash-1.log");
        Files.write(old.toPath(), "old crash".getBytes(StandardCharsets.UTF_8));
        // crash-1 is backdated one minute so crash-2 is the newest; only crash-2's bytes are
        // expected in the single upload, yet both files must end up removed.
        old.setLastModified(System.currentTimeMillis() - 60000);
        byte[] crash = "java.lang.IllegalStateException: test crash".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(crashDir, "crash-2.log").toPath(), crash);

        Shadowsocks main = startMain();
        // Idling the main looper for two seconds lets delayed launch work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(runUntil(() -> has(server.stats, "stat_type", "launch") && has(server.logs, "type", "3")));
        assertTrue(runUntil(() -> !server.uploads.isEmpty()));
        assertEquals(1, server.uploads.size());
        Map<String, String> upload = server.uploads.get(0);
        assertEquals("2", upload.get("oper_type"));
        assertArrayEquals(crash, Files.readAllBytes(new File(upload.get("dir"), upload.get("file_name")).toPath()));
        assertTrue(runUntil(() -> crashDir.list().length == 0));

        assertTrue(runUntil(() -> visible(main.findViewById(R.id.hot_website_layout1))));
        click(main, R.id.hot_website_layout1);
        assertTrue(runUntil(() -> has(server.logs, "type", "9") && has(server.events, "event_id", "70005")));

        // With no consent needed, the dialog's left button goes straight to a connect.
        ShadowVpnService.setPrepareResult(null);
        click(main, R.id.custom_float_button);
        latestDialog().findViewById(R.id.btn_left).performClick();
        assertTrue(runUntil(() -> has(server.stats, "stat_type", "connect")));
        Map<String, String> connect = server.stats.stream().filter(m -> "connect".equals(m.get("stat_type"))).findFirst().get();
        // The first connect stat must carry result "0" and, as server_ip, the decimal string of
        // the integer literal below.
        assertEquals("0", connect.get("result"));
        assertEquals(String.valueOf(0x7f000001), connect.get("server_ip"));
        assertTrue(runUntil(() -> has(server.logs, "type", "7") && has(server.logs, "type", "18")
                && server.events.stream().anyMatch(m -> "70002".equals(m.get("event_id")))));
        HotWebsiteTest.disconnect(main);
    }

    @Test
    public void payStatReachesTheServer() throws Exception {
        Shadowsocks main = startMain();
        click(main, R.id.btn_setmeal);
        // The plans screen is built from the intent the main screen started.
        SetMealActivity plans = Robolectric.buildActivity(SetMealActivity.class, nextStarted()).setup().get();
        // Waits until the private selected-plan and pay-method fields are set, read reflectively,
        // so pressing pay has something to submit.
        assertTrue(runUntil(() -> {
            try {
                return get(plans, "selectedSetMeal") != null && get(plans, "payWayNew") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        click(plans, R.id.paySubmit);
        assertTrue(runUntil(() -> has(server.stats, "stat_type", "pay")));
        Map<String, String> pay = server.stats.stream().filter(m -> "pay".equals(m.get("stat_type"))).findFirst().get();
        assertEquals("alipay", pay.get("pay_way"));
        assertTrue(runUntil(() -> !server.orders.isEmpty()));
        // The price sent in the pay stat must equal the first order's pay_amt written as a string.
        assertEquals(String.valueOf(server.orders.get(0).pay_amt), pay.get("price"));
    }

    @Test
    public void aSignedPostWithOnlyDataFieldsGoesToTheUrlAsGiven() {
        // Only data-map params are added and the URL is used as given, so the server must record
        // extend_source "99" at /stat.
        HttpSend.postStringForMoneyBox(app).url(Constants.URL_CGI2 + "/stat")
                .addDataMapParam("extend_source", "99").buildRequestCall().execute(null);
        assertTrue(runUntil(() -> server.stats.stream().anyMatch(m -> "99".equals(m.get("extend_source")))));
    }
}
