/*
 * Tests the order list against orders put straight into the local server. order builds a
 * 2500-amount order for the logged-in user whose listid and pay URL derive from its id. tab reads
 * the orders behind one ViewPager page, states flattens them to "name:state" text, button finds a
 * control in the row showing a given name, and press clicks a control in the latest dialog and
 * lets work settle. The tests cover grouping by state, cancelling with and without confirmation, a
 * server refusal, paying a pending order and buying more.
 */
package com.ft.login.activity.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.activity.CodeActivity;
import com.ft.login.activity.SetMealActivity;
import com.ft.login.activity.adapter.MyOrderTabAdapter;
import com.ft.login.api.ApiProxy;
import com.ft.login.bean.OrderData;
import com.google.android.material.tabs.TabLayout;
import java.util.List;
import localserver.ApiServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** My orders. */
@Config(qualifiers = "w411dp-h2400dp")
public class MyOrderActivityTest extends TestBase {

    ApiServer.Order order(int id, int state, String name) {
        ApiServer.Order o = new ApiServer.Order();
        o.id = id;
        o.state = state;
        // Appending the id to a fixed prefix gives each order its own listid as long as ids
        // differ; pay_url is that listid under the server's /pay/ path.
        o.listid = "2026010112000000" + id;
        // Stored in hundredths: 2500 reaches the pay screen as "25".
        o.pay_amt = 2500;
        o.out_channel = "alipay";
        o.pay_type = "800201";
        o.pay_url = server.baseUrl() + "/pay/" + o.listid;
        o.set_meal_name = name;
        o.coupon_desc = "";
        o.created_at = o.updated_at = "2026-01-01 12:00:00";
        o.userId = ApiProxy.INSTANCE.getUserId();
        server.orders.add(o);
        return o;
    }

    /**
     * Waits until the first tab has data so no test reads an adapter that has not loaded.
     */
    MyOrderActivity openOrders() {
        MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        assertTrue(runUntil(() -> tab(orders, 0) != null));
        return orders;
    }

    /**
     * Positions follow the tab titles checked below: 0 All, 1 Pending, 2 Cancelled, 3 Paid.
     */
    static List<? extends OrderData> tab(MyOrderActivity orders, int position) {
        return ((MyOrderTabAdapter) ((ViewPager) orders.findViewById(R.id.view_pager)).getAdapter()).getDataAtPosition(position);
    }

    /**
     * For example the Pending tab gives "resumed:2 pending:2", and an empty tab gives "".
     */
    static String states(MyOrderActivity orders, int position) {
        StringBuilder s = new StringBuilder();
        for (OrderData o : tab(orders, position)) s.append(o.getSet_meal_name()).append(':').append(o.getState()).append(' ');
        return s.toString().trim();
    }

    /**
     * Takes the first tv_order_name view with that text and climbs parents until the one whose
     * parent is a RecyclerView, that is the whole row, then looks up id inside it; with duplicate
     * names the first match wins.
     */
    static View button(MyOrderActivity orders, String name, int id) {
        View v = views(orders.findViewById(R.id.view_pager), R.id.tv_order_name, name).get(0);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v.findViewById(id);
    }

    /**
     * The never-true runUntil lets the dialog's request and its reply run before the test carries
     * on.
     */
    void press(int button) {
        latestDialog().findViewById(button).performClick();
        runUntil(() -> false);
    }

    @Test
    public void job7_tabsByStateCancelPayAndBuyMore() {
        startMain();
        order(1, 3, "paid");
        order(2, 2, "pending");
        order(3, 5, "cancelled");
        order(4, 2, "resumed");
        MyOrderActivity orders = openOrders();
        TabLayout tabs = orders.findViewById(R.id.tab_bar);
        assertEquals("All Pending Cancelled Paid", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " "
                + tabs.getTabAt(2).getText() + " " + tabs.getTabAt(3).getText());
        // The All tab lists the orders in reverse of the order they were added.
        assertEquals("resumed:2 cancelled:5 pending:2 paid:3", states(orders, 0));
        assertEquals("resumed:2 pending:2", states(orders, 1));
        assertEquals("cancelled:5", states(orders, 2));
        assertEquals("paid:3", states(orders, 3));

        button(orders, "pending", R.id.btn_cancel).performClick();
        assertEquals(orders.getString(R.string.cancel_order_confirm_tip), dialogText(latestDialog(), R.id.prompt_content));
        press(R.id.btn_right);
        // Cancelling keeps the name and moves the order to the Cancelled tab with state 5, after
        // the older cancelled one.
        assertTrue(runUntil(() -> states(orders, 2).equals("cancelled:5 pending:5")));
        assertEquals("resumed:2", states(orders, 1));
        // server.orders.get(1) is order 2, the one just cancelled.
        assertEquals(5, server.orders.get(1).state);
        assertEquals(orders.getString(R.string.order_canceled), latestToast());

        button(orders, "resumed", R.id.btn_pay).performClick();
        runUntil(() -> false);
        Intent pay = nextStarted();
        assertEquals(CodeActivity.class.getName(), pay.getComponent().getClassName());
        // Index 3 is order 4, named "resumed".
        assertEquals(server.orders.get(3).listid, pay.getStringExtra("listid"));
        assertEquals(server.orders.get(3).pay_url, pay.getStringExtra("qrCode"));
        assertEquals("25", pay.getStringExtra("amount"));

        button(orders, "paid", R.id.btn_buy_more).performClick();
        Intent more = nextStarted();
        assertEquals(SetMealActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(11, more.getIntExtra("from", 0));
        // Buying more also finishes the order screen.
        assertTrue(orders.isFinishing());
    }

    @Test
    public void cancelNeedsConfirmingAndTheServerRefusingItLeavesTheOrder() {
        startMain();
        ApiServer.Order order = order(1, 2, "pending");
        MyOrderActivity orders = openOrders();

        button(orders, "pending", R.id.btn_cancel).performClick();
        // btn_left dismisses the confirmation without a cancel, so the server state stays 2.
        press(R.id.btn_left);
        assertEquals(2, order.state);

        // Only the server copy becomes 3, so the server refuses the cancel while the screen still
        // lists the order as pending.
        order.state = 3;
        button(orders, "pending", R.id.btn_cancel).performClick();
        press(R.id.btn_right);
        // The server's refusal text becomes the toast, and neither the Pending nor the Cancelled
        // tab changes.
        assertTrue(runUntil(() -> "Only unpaid orders can be cancelled".equals(latestToast())));
        assertEquals("pending:2", states(orders, 1));
        assertEquals("", states(orders, 2));
    }
}
