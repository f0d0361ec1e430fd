/*
 * Shows a bottom sheet of coupons in tabs driven by a ViewPager, whose adapter is fed an available
 * list and an invalid list. setData pushes both lists to the adapter and, when neither is null,
 * caches them by meal id. setMealCoupon can then show a meal's coupons again when the meal
 * changes, without new data. The count, default-coupon and presence queries read the same cache.
 * clear empties only the cache, so the adapter keeps showing what it last received.
 */
package com.ft.login.dialog.coupon

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.ft.login.R
import com.ft.login.bean.CouponListData
import com.ft.login.dialog.BaseBottomDialog
import com.google.android.material.tabs.TabLayout

class PayCouponDialog(context: Context) : BaseBottomDialog(context) {

    private lateinit var viewPager: ViewPager
    /**
     * Keyed by meal id; each value holds two entries, index 0 the available coupons and index 1
     * the invalid ones.
     */
    private val data = mutableMapOf<Int, List<List<CouponListData>?>>()
    private val adapter: CouponTabAdapter = CouponTabAdapter(context)


    init {
        loadView()
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_coupon
    }

    override fun initViews(view: View) {

        view.findViewById<ImageView>(R.id.btn_close).setOnClickListener { dismiss() }

        viewPager = view.findViewById(R.id.view_pager)
        // The pager's state is not saved or restored with the window, and show() resets the tab
        // position in any case.
        viewPager.isSaveEnabled = false
        viewPager.adapter = adapter
        val tabBar = view.findViewById<TabLayout>(R.id.tab_bar)
        tabBar.setupWithViewPager(viewPager)
    }

    override fun show() {
        super.show()
        // Runs after super.show() so every showing opens on the first tab.
        viewPager.currentItem = 0
    }

    fun setListener(listener: OnCouponClickListener<CouponListData>) {
        adapter.setListener(listener)
    }

    fun setData(
        mealId: Int,
        available: List<CouponListData>?,
        invalid: List<CouponListData>?
    ) {
        adapter.setData(available, invalid)
        // If either list is null the adapter is still updated but nothing is cached, so
        // isMealCouponAvailable stays false for that meal; a repeated mealId replaces its earlier
        // entry.
        if (available != null && invalid != null) {
            val newList = listOf(available, invalid)
            data.apply {
                put(mealId, newList)
            }
        }
    }

    //切换套餐时，将记录的待使用数据和过期数据显示出来
    fun setMealCoupon(mealId: Int) {
        val theMealCoupons = data[mealId]
        if (theMealCoupons != null) {
            adapter.setData(theMealCoupons[0], theMealCoupons[1])
        }
    }

    fun isMealCouponAvailable(setId: Int): Boolean {
        return data.keys.contains(setId)
    }

    fun getAvailableCount(setId: Int): Int {
        // Counts index 0, the available list; a meal never cached gives 0.
        return data[setId]?.get(0)?.size ?: 0
    }

    fun getDefaultCoupon(setId: Int): CouponListData? {
        val availableCoupons = data[setId]?.get(0)
        if (availableCoupons != null) {
            // Returns the first available coupon flagged selected, or null if none is flagged or
            // the meal is not cached.
            for (couponData in availableCoupons) {
                if (couponData.selected) {
                    return couponData
                }
            }
        }
        return null
    }

    fun setDataLoading() {
        adapter.setState(EmptyType.LOADING)
    }

    fun setNetworkError() {
        adapter.setState(EmptyType.NETWORK_ERROR)
    }

    fun clear() {
        data.clear()
    }
}
