/*
 * Footer of a VIP purchase list: the price views are public so the owning adapter can fill them, a
 * three-column grid shows members through a new MemberAdapter, and taps on the pay row go to the
 * listener set through setOnPayButtonClickListener.
 */
package com.ft.login.activity.viewholder

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.activity.adapter.MemberAdapter

class VipSetFooterBottomViewHolder(private val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
    var priceSymbolTv: TextView = view.findViewById(R.id.price_symbol_tv)
    var priceValueTv: TextView = view.findViewById(R.id.price_value_tv)
    var priceSymbolAfterTv: TextView = view.findViewById(R.id.price_symbol_after_tv)

    /**
     * pay_buttom_ll is the only view this holder registers for clicks and the only id onClick
     * handles.
     */
    var payButtonLl: LinearLayout = view.findViewById(R.id.pay_buttom_ll)
    private val memberRecyclerView: RecyclerView = view.findViewById(R.id.member_recyclerview)

    private  var listener: PayButtonClickListener ?= null

    init {
        payButtonLl.setOnClickListener(this)
        initRecyclerView(memberRecyclerView)
    }

    private fun initRecyclerView(memberRecyclerView: RecyclerView) {
        memberRecyclerView.setLayoutManager(GridLayoutManager(view.context, 3))
        memberRecyclerView.setAdapter(MemberAdapter())
    }


    override fun onClick(v: View?) {

        when (v?.id) {
            // If no listener has been set yet, the tap is dropped.
            R.id.pay_buttom_ll -> listener?.clickPayButton()

        }
    }

    interface PayButtonClickListener{
        fun clickPayButton()
    }

    fun setOnPayButtonClickListener(listener: PayButtonClickListener){
          this.listener = listener
      }
}
