/*
 * Coupon list entry extending CouponData with display helpers for background and amount.
 */
package com.ft.login.bean

import com.ft.login.R

class CouponListData : CouponData() {
    val user_id = 0
    val source = 1
    val usable = 1
    val reduce_desc = ""
    val rule = ""
    val created_at = ""
    val updated_at = ""
    val icon_url = ""
    var selected = false

    /**
     * Maps state 1–4 to a background; other states fall back to normal.
     */
    fun getDefaultBackground(): Int {
        return when (state) {
            1 -> R.mipmap.bg_coupon_normal

            2 -> R.mipmap.bg_coupon_using

            3 -> R.mipmap.bg_coupon_used

            4 -> R.mipmap.bg_coupon_expired

            else -> R.mipmap.bg_coupon_normal
        }
    }

    /**
     * Integer division truncates: an amount of 1999 displays as "19".
     */
    fun getDisplayAmount(): String {
        return (amount.toInt() / 100).toString()
    }
}
