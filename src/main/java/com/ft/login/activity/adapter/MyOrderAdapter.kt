/*
 * Lists orders in item_order_list rows through the shared ViewHolderRecyclerAdapter base. Each
 * bound view is wrapped in an OrderItemViewHolder, which fills it and attaches the current click
 * listener, and reset swaps the whole list and redraws it.
 */
package com.ft.login.activity.adapter

import android.content.Context

import com.ft.base.adapter.ViewHolderRecyclerAdapter
import com.ft.base.adapter.holder.ViewHolder
import com.ft.login.R
import com.ft.login.activity.viewholder.OrderItemViewHolder
import com.ft.login.bean.OrderData

class MyOrderAdapter(context: Context?, listData: List<OrderData>? = null) :
    ViewHolderRecyclerAdapter<OrderData>(context, listData, R.layout.item_order_list) {

    var mListener: OrderItemViewHolder.OnOrderClickListener? = null

    /**
     * A new OrderItemViewHolder is made on every bind, and binding is skipped when the holder or
     * the item is null; a listener set later reaches only rows bound after that.
     */
    override fun bindViewDatas(holder: ViewHolder?, item: OrderData?, position: Int) {
        if (holder != null && item != null) {
            val orderItemViewHolder = OrderItemViewHolder(holder.itemView)
            orderItemViewHolder.setData(item,position)
            orderItemViewHolder.setListener(mListener)
        }
    }

    fun setListener(listener: OrderItemViewHolder.OnOrderClickListener?) {
        mListener = listener
    }

    /**
     * Clears and refills the base class's listData in place, then redraws every row; an empty list
     * leaves the view with no rows.
     */
    fun reset(data: List<OrderData>) {
        listData.clear()
        listData.addAll(data)
        notifyDataSetChanged()
    }
}
