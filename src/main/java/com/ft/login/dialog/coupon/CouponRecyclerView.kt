/*
 * List view for coupons that passes each new list to its adapter's reset, which also clears the
 * selection marker, and forwards the tap listener to that adapter. When no adapter is passed in,
 * one is built with the same selectable flag.
 */
package com.ft.login.dialog.coupon

import android.content.Context
import android.util.AttributeSet
import com.ft.base.adapter.ViewHolderRecyclerAdapter
import com.ft.login.base.BaseRecyclerView
import com.ft.login.bean.CouponListData

class CouponRecyclerView @JvmOverloads constructor(context: Context, val selectable: Boolean = false, private val adapter: CouponRecyclerAdapter
= CouponRecyclerAdapter(context, selectable), attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : BaseRecyclerView<CouponListData>(context, attrs, defStyleAttr) {

    init {
        setAdapter()
    }

    override fun getAdapter(): ViewHolderRecyclerAdapter<CouponListData> = adapter

    override fun setListData(data: MutableList<CouponListData>) {
            adapter.reset(data)
    }

    fun setListener(listener: OnCouponClickListener<CouponListData>) {
        adapter.setListener(listener)
    }

}
