/*
 * Shows a list of OrderData through one MyOrderAdapter kept for the view's lifetime, and edits
 * that adapter's own list in place when orders are removed or added at the top; EMPTY_ORDER is the
 * state used when no orders are left.
 */
package com.ft.login.activity.viewholder

import android.content.Context
import android.util.AttributeSet

import com.ft.base.adapter.ViewHolderRecyclerAdapter
import com.ft.login.activity.adapter.MyOrderAdapter
import com.ft.login.base.BaseRecyclerView
import com.ft.login.bean.OrderData
import com.ft.login.dialog.coupon.EmptyType

class OrderRecyclerView @JvmOverloads constructor(context: Context,
                                                  attrs: AttributeSet? = null,
                                                  defStyleAttr: Int = 0) : BaseRecyclerView<OrderData>(context, attrs, defStyleAttr) {

    private val adapter: MyOrderAdapter = MyOrderAdapter(context)

    /**
     * The adapter field is declared above this block, so it is already assigned when setAdapter
     * runs.
     */
    init {
        setAdapter()
    }

    override fun getAdapter(): ViewHolderRecyclerAdapter<OrderData> = adapter

    override fun setListData(data: MutableList<OrderData>) = adapter.reset(data)

    fun setListener(listener: OrderItemViewHolder.OnOrderClickListener){
        adapter.setListener(listener)
    }

    /**
     * Removes only the first order with a matching id, and an unknown id changes nothing. If the
     * list is then empty, it switches to the EMPTY_ORDER state instead of animating the removal.
     */
    fun removeOrder(id: Int) {
        val listData = adapter.listData
        val removeIndex = listData.indices.firstOrNull {
            adapter.listData[it].id == id
        } ?: -1
        if (removeIndex >= 0) {
            adapter.listData.removeAt(removeIndex)
            if (adapter.listData.size > 0) {
                adapter.notifyItemRemoved(removeIndex)
            } else {
                setState(EmptyType.EMPTY_ORDER)
            }
        }
    }

    /**
     * The new order goes in at index 0, and then the whole list is passed back through setData.
     */
    fun addOrder(order: OrderData) {
        adapter.listData.add(0, order)
        setData(adapter.listData)
    }

    override fun emptyType(): EmptyType = EmptyType.EMPTY_ORDER

}
