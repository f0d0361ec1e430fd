/*
 * Binds one order row and forwards its cancel, pay and buy-more taps to an OnOrderClickListener
 * that the owner sets. setData first resets the tag and button visibility to a default, then
 * changes it according to the order state. Because of this, a recycled row never keeps buttons
 * left over from a previous order.
 */
package com.ft.login.activity.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.bean.OrderData

class OrderItemViewHolder(view: View): RecyclerView.ViewHolder(view) {

    private val nameTV: TextView = view.findViewById(R.id.tv_order_name)
    private val descriptionTV: TextView = view.findViewById(R.id.tv_description)
    private val priceTV: TextView = view.findViewById(R.id.tv_price)
    private val createTimeTV: TextView = view.findViewById(R.id.tv_create_time)
    private var typeTagIV: ImageView = view.findViewById(R.id.iv_type_tag)
    private val topGap: View = view.findViewById(R.id.v_top_gap)
    private val cancelBtn: View = view.findViewById(R.id.btn_cancel)
    private val payBtn: View = view.findViewById(R.id.btn_pay)
    private val buyMoreBtn: View = view.findViewById(R.id.btn_buy_more)

    /**
     * Taps made before setListener is called, or after it is set to null, are ignored.
     */
    private var mListener: OnOrderClickListener? = null

    fun setListener(listener: OnOrderClickListener?){
        this.mListener = listener
    }

    fun setData(data: OrderData?, position: Int){
        // Only the row at position 0 shows the top gap.
        if(position == 0){
            topGap.visibility = View.VISIBLE
        } else{
            topGap.visibility = View.GONE
        }

        // With null data only the gap is updated; every other view keeps what it showed before.
        if(data == null) return
        nameTV.text = data.set_meal_name
        if(data.coupon_desc.isEmpty()){
            descriptionTV.visibility = View.GONE
        } else{
            descriptionTV.text = data.coupon_desc
            descriptionTV.visibility = View.VISIBLE
        }
        priceTV.text = data.displayAmount
        createTimeTV.text = data.created_at

        // Listeners are set again on each bind, so they capture the order currently bound to this
        // row.
        cancelBtn.setOnClickListener {
            mListener?.onCancelClicked(data)
        }
        payBtn.setOnClickListener {
            mListener?.onPayClicked(it, data)
        }
        buyMoreBtn.setOnClickListener {
            mListener?.onBuyMoreClicked()
        }

        // Default: tag and buy-more shown, cancel and pay hidden.
        typeTagIV.visibility = View.VISIBLE
        buyMoreBtn.visibility = View.VISIBLE
        cancelBtn.visibility = View.GONE
        payBtn.visibility = View.GONE
        // Only state 2 swaps buy-more for cancel and pay. States 3 and 5 change only the tag
        // image, and any other state hides the tag but keeps buy-more.
        when(data.state){
            2 -> {// 支付中
                typeTagIV.setImageResource(R.mipmap.icon_paying)
                buyMoreBtn.visibility = View.GONE
                cancelBtn.visibility = View.VISIBLE
                payBtn.visibility = View.VISIBLE
            }
            3 -> {// 已完成
                typeTagIV.setImageResource(R.mipmap.icon_pay_completed)
            }
            5 -> {// 已取消
                typeTagIV.setImageResource(R.mipmap.icon_pay_cancled)
            }
            else -> {
                typeTagIV.visibility = View.GONE
            }
        }

    }






    /**
     * Cancel and pay receive the bound order, pay also gets the tapped view, and buy-more gets no
     * arguments.
     */
    interface OnOrderClickListener{
        fun onCancelClicked(data: OrderData)
        fun onPayClicked(view: View, data: OrderData)
        fun onBuyMoreClicked()
    }
}
