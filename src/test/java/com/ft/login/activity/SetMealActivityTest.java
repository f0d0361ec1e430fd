/*
 * Exercises the plans page against the test server's plans, coupons and orders. openPlans starts
 * the main screen once per test, opens the plans page from its button, and waits until both a
 * price and the channel list are shown. pay chooses a channel, presses pay, and waits for a new
 * order and a re-enabled button. payOnServer marks an order paid by POSTing to its pay_url. Tests
 * build the page, pay, then drive the started activity to success, failure or pending, either by
 * paying on the server or by setting the order's state.
 */
package com.ft.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import com.dorvanix.vpnconnection.VpnConnectedManager;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.activity.helper.ConfigsHelper;
import com.ft.login.activity.helper.PayHelper;
import com.ft.login.api.ApiProxy;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import localserver.ApiServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/** Plans, coupons and the pay routes, from the plans page. */
@Config(qualifiers = "w411dp-h2400dp")
public class SetMealActivityTest extends TestBase {
    /**
     * Shared by openPlans and connect; a test may assign it first so that the plans page opens
     * from an already connected main screen.
     */
    Shadowsocks main;
    /**
     * Kept so tests can pause and resume the plans page, which is when it queries an order paid in
     * the browser.
     */
    ActivityController<SetMealActivity> plansController;

    SetMealActivity openPlans() {
        if (main == null) main = startMain();
        click(main, R.id.btn_setmeal);
        plansController = Robolectric.buildActivity(SetMealActivity.class, nextStarted()).setup();
        SetMealActivity plans = plansController.get();
        // Prices and channels load asynchronously; both must be present before a test acts on the
        // page.
        assertTrue(runUntil(() -> text(plans, R.id.price_value_tv).length() > 0 && channel(plans, "Alipay") != null));
        return plans;
    }

    /**
     * Returns the parent of the first view under root with this id and text, which is the view
     * tests click, or null when nothing matches.
     */
    static View parentOf(View root, int id, String text) {
        List<View> found = views(root, id, text);
        return found.isEmpty() ? null : (View) found.get(0).getParent();
    }

    static View channel(SetMealActivity plans, String name) {
        // Channel rows sit under radio_ll; the parent of the name view is the row whose click
        // selects that channel.
        return parentOf(plans.findViewById(R.id.radio_ll), R.id.pay_name_tv, name);
    }

    static String total(SetMealActivity plans) {
        // Joins the leading currency symbol and the amount, for example "¥" and "168" give "¥168";
        // a symbol placed after the amount is not included.
        return text(plans, R.id.price_symbol_tv) + text(plans, R.id.price_value_tv);
    }

    ApiServer.Order lastOrder() {
        // The newest order is taken to be the last one in the list.
        return server.orders.get(server.orders.size() - 1);
    }

    /** Chooses the channel, presses pay and returns the Intent the pay route started. */
    Intent pay(SetMealActivity plans, String channelName) {
        channel(plans, channelName).performClick();
        // The count is read before the click so the wait below can tell that a new order arrived.
        int orders = server.orders.size();
        click(plans, R.id.pay_buttom_ll);
        assertTrue(runUntil(() -> server.orders.size() > orders && plans.findViewById(R.id.pay_buttom_ll).isEnabled()));
        Intent started = nextStarted();
        assertNotNull(started);
        return started;
    }

    static void payOnServer(String payUrl) throws Exception {
        // A POST to pay_url is how the test marks the order paid; any status other than 200 fails
        // the test.
        HttpURLConnection c = (HttpURLConnection) new URL(payUrl).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // A condition that never holds makes runUntil just run queued work for its bound, and its
        // false result is ignored.
        runUntil(() -> false);
    }

    void connect() {
        ShadowVpnService.setPrepareResult(null);
        click(main, R.id.custom_float_button);
        // Connecting shows the dialog starting with experiencing; its left button goes on to start
        // the VPN.
        press(dialogStartingWith(main.getString(R.string.experiencing)), R.id.btn_left);
        assertTrue(runUntil(() -> VpnConnectedManager.getInstance().isRunning()));
    }

    @Test
    public void job1_plansListServerPlansAndChannelsWithDefaultsSelected() {
        SetMealActivity plans = openPlans();
        View list = plans.findViewById(R.id.recycler_view);
        // Each plan's list price, and only "12 months" must be the selected item.
        for (String[] p : new String[][] {{"1 month", "25"}, {"12 months", "198"}, {"3 months", "68"}}) {
            View item = parentOf(list, R.id.tv_name, p[0]);
            assertEquals(p[1], ((TextView) item.findViewById(R.id.tv_price)).getText().toString());
            // Selection is set on the parent of the row found by name.
            assertEquals(p[0].equals("12 months"), ((View) item.getParent()).isSelected());
        }
        for (String c : new String[] {"Alipay", "WeChat Pay", "JD Pay", "UnionPay", "Google Pay"}) {
            // Only the first channel starts out selected.
            assertEquals(c.equals("Alipay"), channel(plans, c).findViewById(R.id.pay_select_iv).isSelected());
        }
        assertEquals(0, ((ViewGroup) plans.findViewById(R.id.radio_group)).getChildCount());
        // ¥168 is the 12-month price of 198 less the 30.00 coupon applied by default.
        assertEquals("¥168", total(plans));

        // Choosing this channel moves the currency after the amount, so value and trailing symbol
        // read "168CNY" and the leading symbol is hidden.
        channel(plans, "UnionPay").performClick();
        assertTrue(visible(plans.findViewById(R.id.price_symbol_after_tv)));
        assertFalse(visible(plans.findViewById(R.id.price_symbol_tv)));
        assertEquals("168CNY", text(plans, R.id.price_value_tv) + text(plans, R.id.price_symbol_after_tv));
        channel(plans, "Google Pay").performClick();
        // The last channel shows its own price in dollars rather than the coupon-reduced one.
        assertEquals("$29.99", total(plans));
    }

    @Test
    public void job2_choosingAPlanLoadsItsCouponsAndTheDialogChangesTheTotal() {
        SetMealActivity plans = openPlans();
        // The default 12-month plan starts with the 30.00 coupon applied.
        assertTrue(runUntil(() -> text(plans, R.id.tv_coupon_state).equals("- ¥ 30.00")));

        parentOf(plans.findViewById(R.id.recycler_view), R.id.tv_name, "1 month").performClick();
        // Switching to 1 month loads that plan's coupon: 25 less 5.00 gives ¥20.
        assertTrue(runUntil(() -> total(plans).equals("¥20")));
        assertEquals("- ¥ 5.00", text(plans, R.id.tv_coupon_state));

        parentOf(plans.findViewById(R.id.recycler_view), R.id.tv_name, "12 months").performClick();
        assertTrue(runUntil(() -> total(plans).equals("¥168")));
        click(plans, R.id.btn_coupon);
        Dialog coupons = latestDialog();
        assertTrue(coupons.isShowing());
        // Finds the coupon whose amount reads 5 in the dialog, then climbs from that text to the
        // bg_coupon view that takes the click.
        View five = views(coupons.getWindow().getDecorView(), R.id.tv_amount, "5").get(0);
        while (five.getId() != R.id.bg_coupon) five = (View) five.getParent();
        five.performClick();
        runUntil(() -> false);
        // Swapping the 30 coupon for the 5 one on the 12-month plan gives 198 - 5 = 193.
        assertEquals("¥193", total(plans));
        assertEquals("- ¥ 5.00", text(plans, R.id.tv_coupon_state));
    }

    @Test
    public void aPlanLeftBeforeItsCouponsArriveDoesNotLendThemAndPayWithoutAConfigStaysOpen() throws Exception {
        SetMealActivity plans = openPlans();
        View list = plans.findViewById(R.id.recycler_view);
        parentOf(list, R.id.tv_name, "1 month").performClick();
        // Leaving 1 month for 12 months before the first coupon request finishes; once no
        // users/coupons request is pending, the total must still be ¥168, so the late reply did
        // not change it.
        parentOf(list, R.id.tv_name, "12 months").performClick();
        assertTrue(runUntil(() -> {
            try {
                return !requesting("users/coupons");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        shadowOf(getMainLooper()).idle();
        assertEquals("¥168", total(plans));

        set(ConfigsHelper.INSTANCE, "config", null);
        click(plans, R.id.pay_buttom_ll);
        assertTrue(plans.findViewById(R.id.pay_buttom_ll).isEnabled());
    }

    @Test
    public void job3_payByQrShowsTheCodeAndPollingReportsThePaymentAndSavesTheImage() throws Exception {
        SetMealActivity plans = openPlans();
        Intent qr = pay(plans, "Alipay");
        ApiServer.Order order = lastOrder();
        // pay_amt is in hundredths, so 168 is sent as 16800.
        assertEquals(16800, order.pay_amt);
        assertEquals(CodeActivity.class.getName(), qr.getComponent().getClassName());

        CodeActivity code = Robolectric.buildActivity(CodeActivity.class, qr).setup().get();
        assertEquals("168", text(code, R.id.tv_money));
        assertEquals(code.getString(R.string.alipay) + "12 months", text(code, R.id.tv_type_message));
        ImageView image = code.findViewById(R.id.twoDimenCode);
        // The QR image is drawn asynchronously.
        assertTrue(runUntil(() -> image.getDrawable() != null));

        // After payment on the server, the code screen must show pay_success and the user must
        // become VIP.
        payOnServer(order.pay_url);
        assertTrue(runUntil(() -> dialogStartingWith(code.getString(R.string.pay_success)) != null));
        assertTrue(runUntil(ApiProxy.INSTANCE::isVip));

        // Mounting external storage lets save write the QR image; exactly one non-empty file with
        // the prefix checked below must appear.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(code, R.id.button_save);
        assertEquals(code.getString(R.string.saved_successfully), latestToast());
        File[] saved = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith("alipay"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void job4_payByPageOpensThePageAndTheOrderStateDecidesTheResult() throws Exception {
        SetMealActivity plans = openPlans();

        Intent inApp = pay(plans, "WeChat Pay");
        assertEquals(H5PayActivity.class.getName(), inApp.getComponent().getClassName());
        ApiServer.Order paid = lastOrder();
        H5PayActivity h5 = Robolectric.buildActivity(H5PayActivity.class, inApp).setup().get();
        WebView web = h5.findViewById(R.id.webView);
        assertEquals(paid.pay_url, shadowOf(web).getLastLoadedUrl());
        // The page reports full progress before the order is paid on the server.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        payOnServer(paid.pay_url);
        assertTrue(runUntil(() -> dialogStartingWith(h5.getString(R.string.pay_success)) != null));
        press(dialogStartingWith(h5.getString(R.string.pay_success)), R.id.btn_left);
        assertTrue(h5.isFinishing());
        // Confirming success finishes the page and starts the main screen.
        assertEquals(Shadowsocks.class.getName(), nextStarted().getComponent().getClassName());

        Intent cashier = pay(plans, "UnionPay");
        assertEquals(CashierPayActivity.class.getName(), cashier.getComponent().getClassName());
        ApiServer.Order failed = lastOrder();
        // The cashier route receives the pay_url as the "page" extra.
        assertEquals(failed.pay_url, cashier.getStringExtra("page"));
        CashierPayActivity page = Robolectric.buildActivity(CashierPayActivity.class, cashier).setup().get();
        WebView cashierWeb = page.findViewById(R.id.webView);
        shadowOf(cashierWeb).getWebChromeClient().onProgressChanged(cashierWeb, 100);
        // Setting the order's state to 4 directly must lead to the order_invalidation dialog, and
        // confirming it finishes the page.
        failed.state = 4;
        assertTrue(runUntil(() -> dialogStartingWith(page.getString(R.string.order_invalidation)) != null));
        press(dialogStartingWith(page.getString(R.string.order_invalidation)), R.id.btn_left);
        assertTrue(page.isFinishing());

        Intent browser = pay(plans, "JD Pay");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        ApiServer.Order viaBrowser = lastOrder();
        assertEquals(viaBrowser.pay_url, browser.getDataString());
        // After the browser route, resuming the plans page shows the querystr dialog and keeps
        // querying until the payment succeeds.
        plansController.pause().resume();
        assertTrue(runUntil(() -> dialogStartingWith(plans.getString(R.string.querystr)) != null));
        payOnServer(viaBrowser.pay_url);
        assertTrue(runUntil(() -> dialogStartingWith(plans.getString(R.string.payment_successful)) != null));
        press(dialogStartingWith(plans.getString(R.string.payment_successful)), R.id.btn_left);
        assertTrue(plans.isFinishing());
        assertEquals(Shadowsocks.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aFailedQueryAfterTheBrowserStopsThePolling() throws Exception {
        SetMealActivity plans = openPlans();
        pay(plans, "JD Pay");
        // With every order removed, the query after resume fails; the helper's timer is running at
        // first and must then be cleared.
        server.orders.clear();
        plansController.pause().resume();
        // The helper lives behind a Kotlin lazy delegate field, so it is read through that Lazy's
        // getValue.
        PayHelper helper = (PayHelper) ((kotlin.Lazy<?>) get(plans, "payHelper$delegate")).getValue();
        assertNotNull(helper.getMTimer());
        assertTrue(runUntil(() -> helper.getMTimer() == null));
    }

    @Test
    public void job5_payingWhileConnectedOffersCancelOrDisconnect() {
        main = startMain();
        connect();
        SetMealActivity plans = openPlans();
        String ask = plans.getString(R.string.connect_broken_for_get_pay_experience);

        // While connected, pay first asks whether to break the connection.
        click(plans, R.id.pay_buttom_ll);
        Dialog dialog = dialogStartingWith(ask);
        assertEquals(plans.getString(R.string.cancel), dialogText(dialog, R.id.btn_left));
        assertEquals(plans.getString(R.string.connect_broken), dialogText(dialog, R.id.btn_right));
        // Cancel creates no order, re-enables pay and keeps the VPN running.
        press(dialog, R.id.btn_left);
        assertTrue(server.orders.isEmpty());
        assertTrue(plans.findViewById(R.id.pay_buttom_ll).isEnabled());
        assertTrue(VpnConnectedManager.getInstance().isRunning());

        click(plans, R.id.pay_buttom_ll);
        // Choosing connect_broken stops the VPN, places the order and opens the code screen.
        press(dialogStartingWith(ask), R.id.btn_right);
        assertTrue(runUntil(() -> !server.orders.isEmpty() && !VpnConnectedManager.getInstance().isRunning()));
        assertEquals(CodeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void job6_googlePlayEndsInItsUnavailableMessage() {
        SetMealActivity plans = openPlans();
        channel(plans, "Google Pay").performClick();
        click(plans, R.id.pay_buttom_ll);
        assertTrue(runUntil(() -> dialogStartingWith(plans.getString(R.string.install_google_play)) != null));
        assertTrue(server.orders.isEmpty());
        assertTrue(plans.findViewById(R.id.pay_buttom_ll).isEnabled());
    }

    @Test
    public void afterAPaidOrderTheConnectedDialogLetsThePaymentContinueOverTheVpn() {
        startMain();
        // An earlier order for this user with state 3 is seeded, then a new main screen is built,
        // and the test waits until the config reports is_proxy_paid as 1.
        ApiServer.Order earlier = new ApiServer.Order();
        earlier.userId = ApiProxy.INSTANCE.getUserId();
        earlier.state = 3;
        server.orders.add(earlier);
        main = mainController().get();
        assertTrue(runUntil(() -> ConfigsHelper.INSTANCE.getConfig().is_proxy_paid() == 1));
        connect();
        SetMealActivity plans = openPlans();

        click(plans, R.id.pay_buttom_ll);
        Dialog dialog = dialogStartingWith(plans.getString(R.string.connect_broken_for_get_pay_experience));
        // After a paid order the left button reads continue1, and pressing it pays without
        // disconnecting, so a second order appears while the VPN keeps running.
        assertEquals(plans.getString(R.string.continue1), dialogText(dialog, R.id.btn_left));
        press(dialog, R.id.btn_left);
        assertTrue(runUntil(() -> server.orders.size() == 2));
        assertTrue(VpnConnectedManager.getInstance().isRunning());
        assertEquals(CodeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void refusedOrderShowsTheServersMessageAndFailedOrPendingQrOrdersSaySo() {
        SetMealActivity plans = openPlans();
        // Setting every coupon to state 3 makes the server refuse the order; its message appears
        // as a toast, nothing is created or started, and pay is enabled again.
        for (ApiServer.Coupon c : server.coupons) c.state = 3;
        click(plans, R.id.pay_buttom_ll);
        assertTrue(runUntil(() -> "This coupon cannot be used".equals(latestToast())));
        assertTrue(server.orders.isEmpty());
        assertNull(nextStarted());
        assertTrue(plans.findViewById(R.id.pay_buttom_ll).isEnabled());

        parentOf(plans.findViewById(R.id.recycler_view), R.id.tv_name, "3 months").performClick();
        Intent qr = pay(plans, "Alipay");
        // Once the coupons are refused, the 3-month plan is charged its full 68, sent as 6800.
        assertEquals(6800, lastOrder().pay_amt);
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class, qr).setup().get();
        // button_zf before payment reports payment_is_not_completed; setting the order's state to
        // 4 then leads to payment_failed, and closing that dialog finishes the screen without
        // making the user VIP.
        click(code, R.id.button_zf);
        assertTrue(runUntil(() -> dialogStartingWith(code.getString(R.string.payment_is_not_completed)) != null));
        press(dialogStartingWith(code.getString(R.string.payment_is_not_completed)), R.id.btn_left);
        lastOrder().state = 4;
        assertTrue(runUntil(() -> dialogStartingWith(code.getString(R.string.payment_failed)) != null));
        press(dialogStartingWith(code.getString(R.string.payment_failed)), R.id.btn_left);
        assertTrue(code.isFinishing());
        assertFalse(ApiProxy.INSTANCE.isVip());
    }
}
