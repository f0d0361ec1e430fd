/*
 * Binds one plan entry of VipSetItemData to its tag, name, price, original-price and monthly-price
 * views. Click handling goes through setOnClickListener, which wires the inner btn_item view.
 */
package com.ft.login.activity.viewholder

import android.graphics.Paint
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.bean.VipSetItemData
import com.github.shadowsocks.utils.StringUtils

class VipSetItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val tagBgIV: View = view.findViewById(R.id.bg_tag)
    private val tagTV: TextView = view.findViewById(R.id.tv_tag)
    private val nameTV: TextView = view.findViewById(R.id.tv_name)
    private val priceUnitTV: TextView = view.findViewById(R.id.tv_price_unit)
    private val priceTV: TextView = view.findViewById(R.id.tv_price)
    private val originPriceTV: TextView = view.findViewById(R.id.tv_origin_price)
    private val unitPriceTV: TextView = view.findViewById(R.id.tv_unit_price)
    private val clickView: View = view.findViewById(R.id.btn_item)

    init {
        // 设置原始价格中间横线
        originPriceTV.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        itemView.isClickable = true
    }

    fun setData(payType: String, data: VipSetItemData) {
        // "googlepay" gets "$"; every other pay type gets "¥".
        val priceUnit = if (payType == "googlepay") "$" else "¥"
        // Selection comes from the data on every bind, so a recycled row does not keep an earlier
        // row's state.
        itemView.isSelected = data.selected
        priceUnitTV.text = priceUnit
        //推荐封面
        if (data.promote_desc.isEmpty()) {
            // INVISIBLE keeps the space of the tag area, so rows with and without a tag line up.
            tagBgIV.visibility = View.INVISIBLE
            tagTV.visibility = View.INVISIBLE
        } else {
            tagBgIV.visibility = View.VISIBLE
            tagTV.visibility = View.VISIBLE
            tagBgIV.setBackgroundResource(if (data.isTagGolden) R.drawable.bg_setmeal_tag_selected else R.drawable.bg_setmeal_tag_normal)
            tagTV.text = data.promote_desc
        }
        //套餐名
        nameTV.text = data.name
        //销售价
        priceTV.text = StringUtils.fenToYuan(data.sale_price.toString())
        //原价
        if (data.sale_price == data.price) {
            originPriceTV.visibility = View.GONE
        } else {
            originPriceTV.visibility = View.VISIBLE
            originPriceTV.text = priceUnit + StringUtils.fenToYuan(data.price.toString())
        }
        //每月单价
        unitPriceTV.text = data.mon_avg_price
    }

    /**
     * The listener goes on btn_item, not on itemView itself.
     */
    fun setOnClickListener(listener: View.OnClickListener) {
        clickView.setOnClickListener(listener)
    }
}
