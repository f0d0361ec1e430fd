/*
 * Describes a purchasable VIP plan with its prices and per-channel sale prices, and is
 * Serializable along with its nested price entries. A promote_type of 2 marks a plan as
 * golden-tagged and default-selected, and makes it start out selected.
 */
package com.ft.login.bean

import java.io.Serializable

class VipSetItemData(
    val id: Int,
    val name: String,
    val promote_desc: String,
    val mon_avg_price: String,
    val price: Int,
    val sale_price: Int,
    val vc_price: Int,
    val sale_price_array: List<SalePriceArray>,
    val promote_type: Int,
    val created_at: String,
    val updated_at: String,
    val product_id: String,
    val days: Int
) : Serializable {

    private var isSelected: Boolean? = null

    var selected: Boolean
        get() {
            // Selection is taken from promote_type on the first read, so a type-2 plan reads as
            // selected until the setter overrides it.
            if (isSelected == null) {
                isSelected = (promote_type == 2)
            }
            return isSelected!!
        }
        set(selected) {
            isSelected = selected
        }

    val isTagGolden: Boolean
        get() = promote_type == 2

    val isDefaultSelected: Boolean
        get() = promote_type == 2

    fun getDuration(): Int {
        return days
    }

    /**
     * 价格
     */
    fun getSalePriceArray(): List<SalePriceArray> {
        return sale_price_array
    }

    /**
     * 通道价格
     */
    class SalePriceArray(val out_channel: String, val sale_price: Int) : Serializable
}
