/*
 * Order detail record; state is mutable while every other field is read-only.
 */
package com.ft.login.bean

/**
 * 订单详情数据
 */
@Suppress("PropertyName")
class OrderData {
    val id = 0
    val listid = ""
    val pay_amt = 0
    val out_channel = ""
    val pay_type = ""
    val pay_url = ""

    val set_meal_name = ""
    val coupon_desc = ""
    var state = 0

    val created_at = ""
    val updated_at = ""
    val jump_type = 0

    /**
     * pay_amt 1999 divides to "19"; the remainder is dropped.
     */
    val displayAmount: String
        get() = (pay_amt / 100).toString()
}
