/*
 * Binds coupon rows and, when selectable, keeps a single-choice selection. selectedPosition is the
 * shared state: -2 means no row has been chosen since the last reset, -1 means the user cleared
 * the choice, and any other value is the chosen row. Taps update it, redraw the affected rows and
 * report the change through the listener, and reset puts it back to -2.
 */
package com.ft.login.dialog.coupon

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.ft.base.adapter.ViewHolderRecyclerAdapter
import com.ft.base.adapter.holder.ViewHolder
import com.ft.login.R
import com.ft.login.bean.CouponListData
import com.squareup.picasso.Picasso

/**
 * 优惠券显示列表，可单选
 */
class CouponRecyclerAdapter(context: Context, val selectable: Boolean = false, listData: MutableList<CouponListData>? = null)
    : ViewHolderRecyclerAdapter<CouponListData>(context, listData, R.layout.item_coupon) {

    private var mListener: OnCouponClickListener<CouponListData>? = null
    /**
     * Once a row is bound while the value is -2, it holds that row, so the first bound row whose
     * item is marked selected becomes the default and later marked rows are ignored.
     */
    var selectedPosition = -2

    fun setListener(listener: OnCouponClickListener<CouponListData>) {
        mListener = listener
    }

    override fun bindViewDatas(holder: ViewHolder?, item: CouponListData?, position: Int) {
        if (holder == null || item == null) return
        holder.setText(R.id.tv_amount, item.getDisplayAmount())
        holder.setText(R.id.tv_reduce, item.reduce_desc)
        holder.setText(R.id.tv_rule, item.rule)
        holder.setText(R.id.tv_expired, "${item.end_expired_at}到期")
        val image = holder.getView(R.id.iv_coupon) as ImageView
        val backgroundUrl = item.getDefaultBackground()
        Picasso.with(context).load(backgroundUrl).placeholder(backgroundUrl).into(image)

        val checkbox = holder.getView(R.id.checkbox) as ImageView
        // Rows are recycled, so the checkbox is hidden and the old click dropped first; both come
        // back only for usable coupons in a selectable list.
        checkbox.visibility = View.GONE
        holder.getView(R.id.bg_coupon).setOnClickListener(null)

        if (!selectable) return
        if (selectedPosition == -2 && item.selected) {
            // 初始化默认选中的优惠券
            selectedPosition = position
            mListener?.onCouponItemClick(item, position, -1)
        }
        // Only state 1 gets a checkbox and a tap handler; any other state, or a null state, leaves
        // the row without them.
        item.state?.let {
            if (it == 1) {
                // 可使用的
                checkbox.visibility = View.VISIBLE
                checkbox.isSelected = position == selectedPosition
                holder.getView(R.id.bg_coupon).setOnClickListener {
                    // With row 2 chosen, tapping row 5 sets 5, redraws row 5 at once and row 2 on
                    // the next post, and reports (item5, 5, -1). Tapping row 5 again sets -1,
                    // redraws row 5 and reports (null, 5, list size).
                    val currentPosition = this.selectedPosition
                    if (this.selectedPosition != position) {
                        this.selectedPosition = position
                        // 刷新新选中的item
                        notifyItemChanged(this.selectedPosition)
                        if (currentPosition >= 0) {
                            // 取消老的选中的item
                            checkbox.post { notifyItemChanged(currentPosition) }
                        }
                        mListener?.onCouponItemClick(item, position, -1)
                    } else {
                        // 如果是取消选中
                        this.selectedPosition = -1
                        if (currentPosition >= 0) {
                            notifyItemChanged(currentPosition)
                        }
                        mListener?.onCouponItemClick(null, position, listData.size)
                    }
                }
            }
        }
    }

    /**
     * Setting selectedPosition back to -2 lets the new list's marked item become the default when
     * it is bound.
     */
    fun reset(data: MutableList<CouponListData>){
        selectedPosition = -2
        listData.clear()
        listData.addAll(data)
        notifyDataSetChanged()
    }
}
