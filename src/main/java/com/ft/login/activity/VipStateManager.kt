/*
 * Caches the free-time layout, free-time text, recharge-tip layout, recharge-tip text and recharge
 * button found inside the given display view.
 */
package com.ft.login.activity

import android.view.View
import android.widget.TextView
import com.ft.login.R

class VipStateManager(val displayView: View) {

    /**
     * Each lookup runs once, at construction, so displayView must already contain these ids by
     * then.
     */
    private val freeTimeLayout = displayView.findViewById<View>(R.id.free_time_layout)
    private val freeTimeTV = displayView.findViewById<TextView>(R.id.time_tv)
    private val rechargeTipLayout =
        displayView.findViewById<View>(R.id.recharge_tip_layout)
    private val rechargeTipTV = displayView.findViewById<TextView>(R.id.tv_recharge_tip)
    private val rechargeBtn = displayView.findViewById<TextView>(R.id.btn_recharge)

    /*
     *  isVip true: vip用户，|| false: 非vip用户
     *  leftTime： vip到期剩余时间
     */
    fun setState(isVip: Boolean, leftTime: Long) {
    }
}
