/*
 * Tests the user centre: the header for a trial user, a VIP, and an account whose trial or VIP has
 * ended, and the list of entries with where each opens. row scrolls the list to a position and
 * waits for its holder. target turns the next started intent into a short text: the screen name
 * plus its page or from extra, or the address when there is no component. open builds the user
 * centre from the intent the main screen's button starts. Tests change server user records and the
 * configs JSON first, and reloadUser fetches user info so the changes reach ApiProxy.
 */
package com.ft.login.activity.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.activity.Shadowsocks;
import com.ft.login.api.ApiProxy;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.UserInfoBean;
import com.ft.login.utils.DateUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import localserver.ApiServer;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UserCenterTest extends TestBase {

    /**
     * Scrolling first is needed because RecyclerView only has holders for laid-out rows; if the
     * holder never appears, the final line throws on null.
     */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.scrollToPosition(position);
        runUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Where the started intent goes: the screen's class name, else the address it opens. */
    String target() {
        // For example SetMealActivity started with from 8 gives "SetMealActivity 8", H5Activity
        // gives its page extra after the name, and a plain view intent gives its address, such as
        // base + "/page/grade".
        Intent intent = nextStarted();
        if (intent.getComponent() != null) {
            String name = intent.getComponent().getShortClassName();
            // getShortClassName can be relative or full, so only the part after the last dot is
            // kept.
            name = name.substring(name.lastIndexOf('.') + 1);
            return intent.hasExtra("page") ? name + " " + intent.getStringExtra("page")
                    : intent.hasExtra("from") ? name + " " + intent.getIntExtra("from", 0) : name;
        }
        return intent.getDataString();
    }

    private UserCenterActivity open(Shadowsocks main) {
        click(main, R.id.btn_user_center);
        Intent intent = nextStarted();
        // Checks the button really starts UserCenterActivity before the screen is built from that
        // intent.
        assertEquals(UserCenterActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
    }

    @Test
    public void headerShowsTheAccountAndEachEntryOpensItsScreen() {
        Shadowsocks main = startMain();
        UserCenterActivity uc = open(main);
        View header = row(uc, 0);
        String base = server.baseUrl();

        // A fresh trial user has no email, so the header prompts to bind one and shows the trial
        // expiry with recharge-now and no VIP logo.
        assertEquals(uc.getString(R.string.account_number_title) + ApiProxy.INSTANCE.getDigitalId(), text(header, R.id.tv_account_name));
        assertEquals(uc.getString(R.string.bind_email_tip), text(header, R.id.tv_email));
        assertEquals(uc.getString(R.string.trial_expired_time), text(header, R.id.tv_expired_time_title));
        assertEquals(DateUtil.getDate(ApiProxy.INSTANCE.getTrialExpiredAt()), text(header, R.id.tv_expired_time));
        assertEquals(uc.getString(R.string.recharge_now), text(header, R.id.btn_recharge));
        assertFalse(visible(header.findViewById(R.id.is_vip_logo)));

        List<String> opened = new ArrayList<>();
        // Each header control is clicked in turn, and target consumes the started intents one by
        // one in the same order.
        for (int id : new int[]{R.id.btn_bind_email, R.id.btn_switch_account, R.id.btn_recharge, R.id.user_center_coupon_ll, R.id.user_center_order_ll}) {
            header.findViewById(id).performClick();
            opened.add(target());
        }
        assertEquals(Arrays.asList("BindEmailActivity", "SwitchAccountActivity", "SetMealActivity 8", "MyCouponActivity", "MyOrderActivity"), opened);

        RecyclerView list = uc.findViewById(R.id.recycler_view);
        List<String> titles = new ArrayList<>();
        opened.clear();
        // Starts at 1 because position 0 is the header.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            View item = row(uc, i);
            titles.add(text(item, R.id.tv_title));
            item.performClick();
            opened.add(target());
        }
        assertEquals(Arrays.asList(uc.getString(R.string.settings2), uc.getString(R.string.password_setting),
                uc.getString(R.string.bind_invite_code), "Enjoying the app? Rate it!", uc.getString(R.string.join_group),
                uc.getString(R.string.user_feedback), uc.getString(R.string.common_problem), uc.getString(R.string.download_app),
                uc.getString(R.string.connect_manager), uc.getString(R.string.about)), titles);
        // Some rows open screens and others plain addresses; the faq and service rows go through
        // H5Activity with a page, and the service address carries the digital id.
        assertEquals(Arrays.asList("ProxySetActivity", "ResetPasswordActivity", "BindInviteCodeActivity", base + "/page/grade",
                base + "/page/telegram", "FeedbackActivity", "H5Activity " + base + "/page/faq", base + "/page/download",
                "H5Activity " + base + "/page/service?&digital_id=" + ApiProxy.INSTANCE.getDigitalId(), "AboutActivity"), opened);
    }

    @Test
    public void vipHeaderShowsEmailExpiryAndRenew() {
        Shadowsocks main = startMain();
        // An email on the server's first user and makeVip(3) before opening give the VIP header.
        server.users.values().iterator().next().email = "me@example.com";
        makeVip(3);
        View header = row(open(main), 0);

        assertEquals(main.getString(R.string.bind_email_title) + "me@example.com", text(header, R.id.tv_email));
        assertFalse(visible(header.findViewById(R.id.btn_bind_email)));
        assertTrue(visible(header.findViewById(R.id.is_vip_logo)));
        assertEquals(main.getString(R.string.vip_expired_time), text(header, R.id.tv_expired_time_title));
        assertEquals(DateUtil.getDate(ApiProxy.INSTANCE.getVipExpiredAt()), text(header, R.id.tv_expired_time));
        assertTrue(visible(header.findViewById(R.id.tv_expired_tip)));
        assertEquals(main.getString(R.string.recharge), text(header, R.id.btn_recharge));
        header.findViewById(R.id.btn_recharge).performClick();
        // A VIP's button opens the plans with from 9, where the trial user's gave 8.
        assertEquals("SetMealActivity 9", target());
    }

    @Test
    public void headerShowsEndedTrialAndLapsedVip() {
        Shadowsocks main = startMain();
        ApiServer.User user = server.users.values().iterator().next();
        // A trial expiry one second past ends the trial, and reloadUser brings that into ApiProxy
        // before the centre opens.
        user.expiredAt = System.currentTimeMillis() - 1000;
        reloadUser(main);
        View header = row(open(main), 0);
        assertTrue(visible(header.findViewById(R.id.tv_state_expired)));
        assertFalse(visible(header.findViewById(R.id.layout_valid_period)));
        assertEquals(main.getString(R.string.please_recharge), text(header, R.id.tv_state_expired));

        // level 2 with a passed set-meal expiry gives a lapsed VIP: vip_expired text and no VIP
        // logo.
        user.level = 2;
        user.setmealExpiredAt = System.currentTimeMillis() - 1000;
        reloadUser(main);
        header = row(open(main), 0);
        assertEquals(main.getString(R.string.vip_expired), text(header, R.id.tv_state_expired));
        assertFalse(visible(header.findViewById(R.id.is_vip_logo)));
        assertEquals(main.getString(R.string.recharge), text(header, R.id.btn_recharge));
    }

    @Test
    public void entriesFollowTheConfig() {
        com.google.gson.JsonObject configs = server.data.getAsJsonObject("configs");
        String base = server.baseUrl();
        // Emptying the grade, customer-service and telegram settings removes the rows they feed,
        // while three extra download URLs add rows.
        configs.addProperty("app_grade_paper", "");
        configs.addProperty("customer_service_url", "");
        configs.addProperty("download_app_url_2", base + "/page/ios");
        configs.addProperty("download_app_url_3", base + "/page/pc");
        configs.addProperty("download_app_url_4", base + "/page/mac");
        server.data.getAsJsonObject("user_urls").addProperty("telegram_url", "");
        UserCenterActivity uc = open(startMain());

        List<String> titles = new ArrayList<>();
        List<String> opened = new ArrayList<>();
        // With those rows gone, positions 6 to 9 are the four download entries.
        for (int i = 6; i < 10; i++) {
            View item = row(uc, i);
            titles.add(text(item, R.id.tv_title));
            item.performClick();
            opened.add(target());
        }
        // Still 11 items, header included, because three rows left and three were added;
        // common_problem moves up to position 5.
        assertEquals(11, ((RecyclerView) uc.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(uc.getString(R.string.common_problem), text(row(uc, 5), R.id.tv_title));
        assertEquals(Arrays.asList(uc.getString(R.string.download_app), uc.getString(R.string.download_app_ios),
                uc.getString(R.string.download_app_pc), uc.getString(R.string.download_app_mac)), titles);
        assertEquals(Arrays.asList(base + "/page/download", base + "/page/ios", base + "/page/pc", base + "/page/mac"), opened);
    }

    /**
     * Asks for user info and waits on the Reply, so ApiProxy holds the server's changed user
     * before the next screen reads it.
     */
    private static void reloadUser(Activity activity) {
        Reply<BaseDataResponse<UserInfoBean>> reply = new Reply<>();
        ApiProxy.INSTANCE.getUserInfo(activity, reply);
        reply.await();
    }

    /**
     * Reads the TextView with this id under any view, such as a list row or the header.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
