/*
 * Bottom-sheet dialog that lists every coupon in one non-selectable list. initViews builds a
 * single adapter, wraps it in a list view, adds the list to the panel and wires the close button.
 * Data and loading or error states then go to the list view, while the listener and the count go
 * to the adapter. The lateinit fields are assigned only in initViews, so each public method needs
 * it to have run first.
 */
package com.ft.login.dialog.coupon

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.ft.login.R
import com.ft.login.bean.CouponListData
import com.ft.login.dialog.BaseBottomDialog

/**
 * 设置全局的_优惠券详情页面的Dialog
 */
class AllCouponDialog(context: Context) : BaseBottomDialog(context) {
    private lateinit var recyclerView: CouponRecyclerView
    private lateinit var adapter: CouponRecyclerAdapter

    init {
        loadView()
    }

    override fun initViews(view: View) {
        // Both flags are false, so rows show no checkbox and take no taps, and the listener set
        // later is never called from this list.
        adapter = CouponRecyclerAdapter(context, false)
        recyclerView = CouponRecyclerView(context, false, adapter)
        view.findViewById<ImageView>(R.id.btn_close).setOnClickListener { dismiss() }
        // MATCH_PARENT in both directions, so the list fills the panel.
        view.findViewById<LinearLayout>(R.id.ll_panel).addView(recyclerView,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun getLayoutId(): Int = R.layout.dialog_all_coupon

    /**
     * This listener and getAvailableCount act on the adapter field, which the list view shows.
     */
    fun setListener(listener: OnCouponClickListener<CouponListData>) {
        adapter.setListener(listener)
    }

    fun setData(couponList: List<CouponListData>?) {
        recyclerView.setData(couponList)
    }

    /**
     * 返回适配器中的优惠券数量
     */
    fun getAvailableCount(setId: Int): Int? = adapter.itemCount

    fun setDataLoading() {
        recyclerView.setState(EmptyType.LOADING)
    }

    fun setNetworkError() {
        recyclerView.setState(EmptyType.NETWORK_ERROR)
    }


}
