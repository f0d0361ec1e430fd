/*
 * Checks the coupon list UI with two coupons parsed from JSON, one in state 1 and one in state 3.
 * A recycled row must not keep the click it had for the usable coupon, and the all-coupons dialog
 * must count both rows it shows.
 */
package com.ft.login.dialog.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import com.ft.base.adapter.holder.ViewHolder;
import com.ft.login.R;
import com.ft.login.TestBase;
import com.ft.login.bean.CouponListData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class CouponListTest extends TestBase {
    private static List<CouponListData> coupons() {
        // Gson reads this text leniently, so the unquoted keys and single-quoted values parse.
        return new Gson().fromJson("[{id:1,state:1,amount:'500'},{id:2,state:3,amount:'300'}]",
                new TypeToken<List<CouponListData>>() {}.getType());
    }

    @Test
    public void aRowRecycledForAnUnusableCouponNoLongerSelectsAndTheListCountsWhatItShows() {
        CouponRecyclerAdapter adapter = new CouponRecyclerAdapter(app, true, new ArrayList<>());
        adapter.reset(coupons());
        List<CouponListData> clicked = new ArrayList<>();
        adapter.setListener((data, position, count) -> clicked.add(data));
        ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(row, 0);
        // Binding the same holder to the state 3 coupon right after the state 1 coupon imitates
        // RecyclerView reusing a row.
        adapter.onBindViewHolder(row, 1);
        row.itemView.findViewById(R.id.bg_coupon).performClick();
        assertTrue(clicked.isEmpty());

        AllCouponDialog all = new AllCouponDialog(app);
        all.setData(coupons());
        assertEquals(2, all.getAvailableCount(0).intValue());
    }
}
