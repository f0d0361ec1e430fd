/*
 * Builds four order tabs, titled all, paying, canceled and paid in that order, on BaseTabAdapter,
 * with an OrderRecyclerView as each page. It supplies the overrides that create a page's list
 * view, hand it a list of orders and set its EmptyType state, and every page shares the one click
 * listener.
 */
package com.ft.login.activity.adapter

import android.content.Context

import com.ft.login.R
import com.ft.login.activity.viewholder.OrderItemViewHolder
import com.ft.login.activity.viewholder.OrderRecyclerView
import com.ft.login.bean.OrderData
import com.ft.login.dialog.coupon.EmptyType

class MyOrderTabAdapter constructor(context: Context,val listener: OrderItemViewHolder.OnOrderClickListener) :
    BaseTabAdapter<OrderRecyclerView, List<OrderData>>(context,arrayListOf(context.getString(R.string.all_order), context.getString(R.string.paying_order),
      context.getString(R.string.canceled_order), context.getString(R.string.payed_order)),false) {

    /**
     * initPages runs in init, after the constructor's listener property has been assigned, so
     * pages built here can already use it.
     */
    init {
        initPages()
    }

    /**
     * The position is ignored, so every tab gets the same kind of list wired to the shared
     * listener.
     */
    override fun getNewListView(position: Int): OrderRecyclerView {
        return OrderRecyclerView(context).apply {
            setListener(this@MyOrderTabAdapter.listener)
        }
    }

    override fun setListViewData(listView: OrderRecyclerView, data: List<OrderData>) {
        listView.setData(data)
    }

    override fun setListViewState(listView: OrderRecyclerView, state: EmptyType) {
        listView.setState(state)
    }

}
