/*
 * Shows the user's coupons in a ViewPager with tabs, split into available, invalid and expired
 * lists. initData creates the adapter, gives it three null lists, marks it loading and fires one
 * request. The reply is grouped by state in showCoupon and pushed into the adapter, while login
 * and network failures switch the adapter to its network-error state. A login-required reply also
 * opens the login flow through SwitchAccountActivity.
 */
package com.ft.login.activity.usercenter

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.viewpager.widget.ViewPager

import com.ft.login.R
import com.ft.login.activity.adapter.AllCouponTabAdapter
import com.ft.login.api.ApiProxy
import com.ft.login.base.BaseActivity
import com.ft.login.bean.CouponListData
import com.ft.login.bean.CouponResponse
import com.ft.login.dialog.coupon.EmptyType
import com.google.android.material.tabs.TabLayout

class MyCouponActivity : BaseActivity() {
    private lateinit var adapter: AllCouponTabAdapter
    private lateinit var viewPager: ViewPager

    override fun initViews() {
        super.initViews()
        setTitleText(getString(R.string.my_coupon))
        viewPager = findViewById(R.id.view_pager)
        // Keeps the ViewPager from saving and restoring its own state, such as the current page,
        // across recreation.
        viewPager.isSaveEnabled = false

        val tab = findViewById<TabLayout>(R.id.tab_bar)
        tab.setupWithViewPager(viewPager)
    }

    private fun initData() {
        adapter = AllCouponTabAdapter(this)
        // The adapter is seeded with null lists and the loading state before it is attached to the
        // pager below.
        setData(null, null, null)
        getCoupon(1)
        viewPager.adapter = adapter
    }

    private fun getCoupon(from: Int) {
        Log.e("dbg", "getCoupon")
        setDataLoading()
        ApiProxy.getCoupon(this, 1, null, null, object : ApiProxy.RequestListener<CouponResponse> {
            override fun onSuccess(resp: CouponResponse) {
                // A null data field sets nothing further, so the adapter stays in the loading
                // state.
                resp.data?.let {
                    showCoupon(it)
                }
            }

            override fun onLoginRequired() {
                SwitchAccountActivity.launchLogin(this@MyCouponActivity)
                setNetworkError()
            }

            override fun onFailed(code: Int, message: String?) {
                setNetworkError()
            }
        })
    }

    fun showCoupon(couponList: List<CouponListData>) {

        val couponAvailableList = mutableListOf<CouponListData>()
        val couponDisableList = mutableListOf<CouponListData>()
        val couponExpiredList = mutableListOf<CouponListData>()

        // State codes: 1 available, 3 invalid, 4 expired; others are skipped
        couponList.forEach {
            // For example, states [1, 4, 4] give one available coupon, two expired coupons and an
            // empty invalid list.
            when (it.state) {
                4 -> {
                    couponExpiredList.add(it)
                }
                3 -> {
                    couponDisableList.add(it)
                }
                1 -> {
                    couponAvailableList.add(it)
                }
            }
        }

        setData(couponAvailableList, couponDisableList, couponExpiredList)
    }

    fun setData(
        availableList: List<CouponListData>?,
        invalidList: List<CouponListData>?,
        expiredList: List<CouponListData>?
    ) {
        adapter.setData(
            availableList,
            invalidList,
            expiredList
        )
    }

    fun setDataLoading() {
        adapter.setState(EmptyType.LOADING)
    }

    fun setNetworkError() {
        adapter.setState(EmptyType.NETWORK_ERROR)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_all_coupon
    }

    override fun mOnClick(view: View) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
    }
}
