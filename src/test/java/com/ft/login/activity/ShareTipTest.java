/*
 * Checks when the main activity shows its share prompt at launch. A VIP sees the VIP share tip at
 * most once in seven days. A non-VIP whose trial has run out sees the server's trial_runout_desc
 * text at most once a day. Each test restarts the activity so the launch check runs again, counts
 * matching prompts among every dialog recorded as shown, then moves the stored share_tip_show_time
 * back to reopen the window. In both tests a prompt button must open H5Activity on the share URL
 * with the invite title.
 */
package com.ft.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.api.ApiProxy;
import com.github.shadowsocks.utils.SharedPreferencesUtils;
import localserver.ApiServer;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ShareTipTest extends TestBase {
    /**
     * One day in milliseconds; the seven-day and thirty-day offsets below are multiples of it.
     */
    private static final long DAY = 86400000L;

    /**
     * Destroys the previous activity, if any, before building a fresh one. It then waits until the
     * private showShareTipDialog flag reads true, so the launch-time tip check has run before the
     * caller counts prompts. A reflection failure becomes an AssertionError.
     */
    private ActivityController<Shadowsocks> restart(ActivityController<Shadowsocks> old) {
        if (old != null) old.pause().stop().destroy();
        ActivityController<Shadowsocks> c = mainController();
        assertTrue(runUntil(() -> {
            try {
                return (boolean) get(c.get(), "showShareTipDialog");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        return c;
    }

    private static Dialog prompt(String text, int times) {
        Dialog last = null;
        int n = 0;
        // getShownDialogs keeps every dialog shown since the test began, across restarts, so a
        // repeat prompt after the cutoff is counted as times 2, not 1.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs with no prompt_content view are skipped before their text is read.
            if (d.findViewById(R.id.prompt_content) != null && dialogText(d, R.id.prompt_content).equals(text)) {
                n++;
                last = d;
            }
        }
        assertEquals(times, n);
        return last;
    }

    private ApiServer.User user() {
        return server.users.values().iterator().next();
    }

    private void assertSharePageOpened(ActivityController<Shadowsocks> main) {
        Intent share = nextStarted();
        assertEquals(H5Activity.class.getName(), share.getComponent().getClassName());
        assertEquals(main.get().getString(R.string.invite_friends), share.getStringExtra("title"));
        assertEquals(ApiProxy.INSTANCE.getShareUrl(), share.getStringExtra("page"));
    }

    @Test
    public void vipSeesTheSharePromptAtMostOnceInSevenDays() {
        ActivityController<Shadowsocks> main = restart(null);
        String tip = main.get().getString(R.string.vip_share_tip);
        prompt(tip, 0);
        // The server-side user changes only reach the app on the next restart, which is where the
        // prompt is expected.
        user().level = 2;
        user().setmealExpiredAt = System.currentTimeMillis() + 30 * DAY;

        main = restart(main);
        prompt(tip, 1).findViewById(R.id.btn_right).performClick();
        assertSharePageOpened(main);

        main = restart(main);
        // Still one match after another restart: the second launch inside the window shows nothing
        // new.
        prompt(tip, 1);
        // Putting the last show time exactly seven days back is enough for the next launch to
        // prompt again.
        SharedPreferencesUtils.getInstance().setPreferenceValue("share_tip_show_time", System.currentTimeMillis() - 7 * DAY);
        restart(main);
        prompt(tip, 2);
    }

    @Test
    public void nonVipAfterTheTrialSeesTheDescriptionOnceADay() {
        ActivityController<Shadowsocks> main = restart(null);
        String desc = server.data.getAsJsonObject("configs").get("trial_runout_desc").getAsString();
        prompt(desc, 0);
        // An expiry one second in the past ends the trial for the next launch.
        user().expiredAt = System.currentTimeMillis() - 1000;

        main = restart(main);
        prompt(desc, 1).findViewById(R.id.btn_left).performClick();
        assertSharePageOpened(main);

        main = restart(main);
        prompt(desc, 1);
        // For the non-VIP, one day back is enough to reopen the window.
        SharedPreferencesUtils.getInstance().setPreferenceValue("share_tip_show_time", System.currentTimeMillis() - DAY);
        restart(main);
        prompt(desc, 2);
    }
}
