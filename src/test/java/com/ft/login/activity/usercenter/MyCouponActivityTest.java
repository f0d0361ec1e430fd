/*
 * Tests the coupon list and the gift-coupon dialog against coupons held in the local server. gift
 * clones the first seeded coupon into a new one with its own id and amount, amounts collects each
 * shown amount text under a view, and giftDialog finds the gift dialog on screen. The first test
 * makes one coupon used, one expired and adds a gift, then expects one in each tab. The second
 * expects the dialog to list the seeded coupons and open the plans screen, and a later start to
 * list only the coupon added since.
 */
package com.ft.login.activity.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.activity.SetMealActivity;
import com.ft.login.dialog.coupon.ReceiveCouponDialog;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.List;
import localserver.ApiServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** My coupons and the gift-coupon dialog. */
@Config(qualifiers = "w411dp-h2400dp")
public class MyCouponActivityTest extends TestBase {

    /**
     * Copies dates, limits, type and icon from server.coupons.get(0), so the new coupon differs
     * only in id, amount and description; it needs at least one seeded coupon and is appended to
     * the server's list.
     */
    ApiServer.Coupon gift(int id, String amount) {
        ApiServer.Coupon first = server.coupons.get(0), c = new ApiServer.Coupon();
        c.id = id;
        c.user_id = first.user_id;
        c.amount = amount;
        c.floor_pay_amount = first.floor_pay_amount;
        c.amount_array = first.amount_array;
        c.endAt = first.endAt;
        c.beg_expired_at = c.created_at = c.updated_at = first.created_at;
        c.end_expired_at = first.end_expired_at;
        c.type = first.type;
        c.reduce_desc = c.rule = "gift";
        c.icon_url = first.icon_url;
        server.coupons.add(c);
        return c;
    }

    /**
     * Gathers the texts of the tv_amount views that views() finds under root, in the order views()
     * returns them.
     */
    static List<String> amounts(View root) {
        List<String> shown = new ArrayList<>();
        for (View v : views(root, R.id.tv_amount, null)) shown.add(((TextView) v).getText().toString());
        return shown;
    }

    /**
     * Returns the first ReceiveCouponDialog still showing among the dialogs Robolectric recorded
     * as shown, or null when none is.
     */
    static Dialog giftDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ReceiveCouponDialog && d.isShowing()) return d;
        return null;
    }

    @Test
    public void job8_myCouponsAreTabbedByState() {
        startMain();
        // state 3 puts the first seeded coupon under Used, and an endAt one second past puts the
        // second under Expired, leaving only the gift unused.
        server.coupons.get(0).state = 3;
        server.coupons.get(1).endAt = System.currentTimeMillis() - 1000;
        gift(3, "800");
        MyCouponActivity coupons = Robolectric.buildActivity(MyCouponActivity.class).setup().get();
        TabLayout tabs = coupons.findViewById(R.id.tab_bar);
        assertTrue(runUntil(() -> tabs.getTabAt(0).getText().toString().equals("Unused(1)")));
        assertEquals("Used(1)", tabs.getTabAt(1).getText().toString());
        assertEquals("Expired(1)", tabs.getTabAt(2).getText().toString());
        // A gift stored as "800" is displayed as "8", a factor of a hundred.
        assertTrue(amounts(coupons.findViewById(R.id.view_pager)).contains("8"));
    }

    @Test
    public void job8_giftCouponDialogShowsNewCouponsOnceAndUseNowOpensThePlans() {
        startMain();
        assertTrue(runUntil(() -> giftDialog() != null));
        assertEquals(List.of("5", "30"), amounts(giftDialog().findViewById(R.id.layout_coupons)));
        giftDialog().findViewById(R.id.btn_use_now).performClick();
        // A condition that never holds makes runUntil run queued work for its whole wait, so the
        // click's effects finish before the intent is read.
        runUntil(() -> false);
        Intent plans = nextStarted();
        assertEquals(SetMealActivity.class.getName(), plans.getComponent().getClassName());
        assertEquals(7, plans.getIntExtra("from", 0));

        // This coupon is added after the dialog has already been seen once.
        gift(3, "800");
        // Building the main screen again is what makes the dialog appear anew.
        mainController();
        assertTrue(runUntil(() -> giftDialog() != null));
        // Only the coupon added after the first showing is listed; the two seen earlier are not
        // offered again.
        assertEquals(List.of("8"), amounts(giftDialog().findViewById(R.id.layout_coupons)));
    }
}
