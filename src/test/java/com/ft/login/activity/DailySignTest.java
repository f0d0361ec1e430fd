/*
 * Checks the daily sign-in entry on the main screen. It shows only for a VIP, and one sign adds
 * the configured duration to the VIP expiry and opens the user center. A refused or lapsed sign
 * changes nothing. The first test follows the result into UserCenterActivity, where an
 * AddTimeDialog shows the new end time and the expiry label moves from the old date to the new one
 * once the dialog closes. The second test drives the refusals by editing the server's user record.
 */
package com.ft.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.dorvanix.event.PayReturnEvent;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.activity.helper.ConfigsHelper;
import com.ft.login.activity.usercenter.UserCenterActivity;
import com.ft.login.api.ApiProxy;
import com.ft.login.dialog.AddTimeDialog;
import com.ft.login.utils.DateUtil;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import localserver.ApiServer;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DailySignTest extends TestBase {

    @Test
    public void vipSignsOpensTheCountAndGetsTheDuration() {
        Shadowsocks main = startMain();
        View entry = main.findViewById(R.id.tag_sign);
        assertFalse(visible(entry));
        makeVip(10);
        assertTrue(visible(entry));
        assertEquals("Sign in daily for 1 extra day", text(main, R.id.tv_send));
        // The expiry is read before the click so the added time can be checked exactly.
        long before = ApiProxy.INSTANCE.getVipExpiredAt();

        entry.performClick();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda store the intent; the expiry read right after
        // relies on the sign having finished before the user center was started.
        assertTrue(runUntil(() -> (started[0] = nextStarted()) != null));
        assertEquals(UserCenterActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getBooleanExtra(UserCenterActivity.FROM_SIGN, false));
        long after = ApiProxy.INSTANCE.getVipExpiredAt();
        assertEquals(before + ConfigsHelper.INSTANCE.getSignDuration(), after);
        assertTrue(ApiProxy.INSTANCE.getHasSign());
        assertFalse(visible(main.findViewById(R.id.iv_sign)));
        assertFalse(visible(main.findViewById(R.id.ll_sign_description)));
        // The signed icon must come from the disabled drawable resource.
        assertEquals(R.mipmap.tag_sign_disable,
                shadowOf(((ImageView) main.findViewById(R.id.iv_signed)).getDrawable()).getCreatedFromResId());

        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class, started[0]).setup().get();
        AddTimeDialog dialog = (AddTimeDialog) latestDialog();
        assertTrue(dialog.isShowing());
        TextView expiry = center.findViewById(R.id.tv_expired_time);
        // While the dialog is running, the label still shows the old expiry.
        assertEquals(DateUtil.getDate(before), expiry.getText().toString());
        // Twenty seconds of looper time let the dialog count up to its end time and close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        String end = DateUtil.getTimeFormat(after, "HH:mm:ss");
        // The dialog's three fields joined with colons must equal the new expiry formatted as
        // HH:mm:ss.
        assertEquals(end, ((TextView) dialog.findViewById(R.id.tv_hour)).getText() + ":"
                + ((TextView) dialog.findViewById(R.id.tv_min)).getText() + ":" + ((TextView) dialog.findViewById(R.id.tv_sec)).getText());
        assertFalse(dialog.isShowing());
        assertEquals(DateUtil.getDate(after), expiry.getText().toString());
    }

    @Test
    public void signRefusedByTheServerOrAfterTheVipLapsed() {
        Shadowsocks main = startMain();
        makeVip(10);
        ApiServer.User user = server.users.values().iterator().next();
        // A sign day equal to today's yyyy-MM-dd date makes the server refuse the sign, so no page
        // opens and the expiry stays as it was.
        user.signDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        long expiry = user.setmealExpiredAt;
        View entry = main.findViewById(R.id.tag_sign);
        entry.performClick();
        assertTrue(runUntil(() -> "Already signed in today".equals(latestToast())));
        assertNull(nextStarted());
        assertEquals(expiry, user.setmealExpiredAt);

        // Clearing the sign day and leaving four seconds of VIP lets the entry come back after the
        // PayReturnEvent refresh and then lets the VIP lapse while the screen is open.
        user.signDay = "";
        user.setmealExpiredAt = System.currentTimeMillis() + 4000;
        EventBus.getDefault().post(new PayReturnEvent());
        assertTrue(runUntil(() -> visible(main.findViewById(R.id.iv_sign))));
        assertTrue(runUntil(() -> !ApiProxy.INSTANCE.isVip()));
        // A click after the lapse shows the expired message and hides the entry; the still-empty
        // sign day shows that no sign reached the server.
        entry.performClick();
        assertEquals(main.getString(R.string.vip_expired), latestToast());
        assertFalse(visible(entry));
        assertEquals("", user.signDay);
    }
}
