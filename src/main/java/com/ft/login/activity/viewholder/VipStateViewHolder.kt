/*
 * Shows the user's VIP or trial status in a list row by switching between a free-time layout and a
 * recharge tip layout. updateVipState reads the VIP and trial expiry values from ApiProxy each
 * time it runs, so calling it again refreshes the row; the views are looked up once, at
 * construction.
 */
package com.ft.login.activity.viewholder

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.ft.login.R
import com.ft.login.api.ApiProxy
import com.ft.login.utils.DateUtil

/**
 * Description:VIP期限
 */
class VipStateViewHolder(view: View) : BaseViewHolder(view) {

    private val freeTimeLayout: LinearLayout = view.findViewById(R.id.free_time_layout)
    private val timeTv: TextView = view.findViewById(R.id.time_tv)
    private val rechargeTipLayout: LinearLayout = view.findViewById(R.id.recharge_tip_layout)
    private val rechargeTipTv: TextView = view.findViewById(R.id.tv_recharge_tip)
    private val freeTimeTv: TextView = view.findViewById(R.id.btn_recharge)

    fun updateVipState() {
        val vipExpired = ApiProxy.getVipExpiredAt()
        val trialExpired = ApiProxy.getTrialExpiredAt()
        // Order matters for a non-VIP user: an unexpired trial wins over an old VIP value, then a
        // stored VIP expiry asks for renewal, a zero trial value hides both layouts, and any other
        // case asks to recharge.
        if (!ApiProxy.isVip()) {
            if (!DateUtil.isExpired(trialExpired)) {
                rechargeTipLayout.visibility = View.GONE
                freeTimeLayout.visibility = View.VISIBLE
                timeTv.text = DateUtil.getDate(trialExpired)
            } else if (vipExpired > 0) {
                rechargeTipLayout.visibility = View.VISIBLE
                freeTimeLayout.visibility = View.GONE
                rechargeTipTv.setText(R.string.vip_expired)
                freeTimeTv.setText(R.string.renewal)
            } else if (trialExpired == 0L) {
                freeTimeLayout.visibility = View.GONE
                rechargeTipLayout.visibility = View.GONE
            } else {
                rechargeTipLayout.visibility = View.VISIBLE
                freeTimeLayout.visibility = View.GONE
                rechargeTipTv.setText(R.string.please_recharge)
                freeTimeTv.setText(R.string.prepaid_phone)
            }
        } else {
            freeTimeLayout.visibility = View.GONE
            val leftDays = DateUtil.getLeftDays(vipExpired)
            // With 10 days left the tip is hidden, with 3 days it shows the days-left text, and
            // with 0 days it shows the expire-soon text.
            if (leftDays >= 7) {
                rechargeTipLayout.visibility = View.GONE
            } else {
                rechargeTipLayout.visibility = View.VISIBLE
                if (leftDays == 0)
                    rechargeTipTv.setText(R.string.vip_expire_soon)
                else
                    rechargeTipTv.text = String.format(getString(R.string.vip_expired_in_days), leftDays)
                freeTimeTv.setText(R.string.renewal)
            }
        }
    }
}
