/*
 * Fills the account header of a user-centre list with the name, the bound email and the VIP or
 * trial expiry state, and sends taps on five clickable entries to one OnClickItemListener.
 * setExpiredTime decides the recharge button's text, and onClick later reads that text to choose
 * between recharge and renew, so the expiry should be set before the button is used. Taps made
 * before setListener is called are ignored.
 */
package com.ft.login.activity.viewholder

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.utils.DateUtil
import com.github.shadowsocks.utils.Constants
import com.github.shadowsocks.utils.LogUtil

class UserCenterViewHeaderHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

    private var mListener: OnClickItemListener? = null
    private val nameTV = view.findViewById<TextView>(R.id.tv_account_name)
    private val emailTV = view.findViewById<TextView>(R.id.tv_email)
    private val isVipLogoV = view.findViewById<View>(R.id.is_vip_logo)
    private val expiredSoonV = view.findViewById<View>(R.id.tv_expired_tip)
    private val expiredTextTV = view.findViewById<TextView>(R.id.tv_state_expired)
    private val validPeriodV = view.findViewById<View>(R.id.layout_valid_period)
    private val expiredTimeTitleTV = view.findViewById<TextView>(R.id.tv_expired_time_title)
    private val expiredTimeTV = view.findViewById<TextView>(R.id.tv_expired_time)
    private val bindEmailBtn = view.findViewById<TextView>(R.id.btn_bind_email)
    private val switchAccountBtn = view.findViewById<TextView>(R.id.btn_switch_account)
    private val rechargeBtn = view.findViewById<TextView>(R.id.btn_recharge)
    private val myCouponLl = view.findViewById<LinearLayout>(R.id.user_center_coupon_ll)
    private val myOrderLl = view.findViewById<LinearLayout>(R.id.user_center_order_ll)

    init {
        bindEmailBtn.setOnClickListener(this)
        switchAccountBtn.setOnClickListener(this)
        rechargeBtn.setOnClickListener(this)
        myCouponLl.setOnClickListener(this)
        myOrderLl.setOnClickListener(this)
        // The coupon entry is shown in both branches. Only when EXTEND_SOURCE is "7" is the order
        // entry hidden, and INVISIBLE keeps its space in the layout.
        if (Constants.EXTEND_SOURCE == "7") {
            myCouponLl.visibility = View.VISIBLE
            myOrderLl.visibility = View.INVISIBLE
        } else {
            myCouponLl.visibility = View.VISIBLE
            myOrderLl.visibility = View.VISIBLE
        }

    }

    /**
     * There is one callback for each clickable entry, and onClickRenew is reached only from the
     * recharge button when its text is not the recharge_now string.
     */
    interface OnClickItemListener {
        fun onClickBindEmail()
        fun onClickSwitchAccount()
        fun onClickRecharge()
        fun onClickRenew()
        fun onClickMyCouponLl()

        fun onClickMyOrderLl()
    }

    fun setListener( listener: OnClickItemListener) {
        mListener = listener
    }

    fun setName(accountName: String) {
        nameTV.text = nameTV.context.getString(R.string.account_number_title) + accountName
    }

    fun setEmail(email: String?) {
        // Null and "" both count as no email, so both show the bind prompt together with its
        // button.
        if (email.isNullOrEmpty()) {
            emailTV.setText(R.string.bind_email_tip)
            bindEmailBtn.visibility = View.VISIBLE
        } else {
            emailTV.text = emailTV.context.getString(R.string.bind_email_title) + email
            bindEmailBtn.visibility = View.GONE
        }
    }

    /**
     * The VIP time is used whenever it is positive, and otherwise the trial time is used. Example:
     * a VIP time of 0 and a future trial time with 3 days left gives the trial title, the date,
     * the expiring-soon tip (under 7 days) and the recharge_now text with tag 1, and it hides the
     * VIP logo.
     */
    fun setExpiredTime(vipExpiredTime: Long, trialExpiredTime: Long) {
        val isVip = vipExpiredTime > 0
        val validTime = if (isVip) vipExpiredTime else trialExpiredTime
        val date = DateUtil.getDate(validTime)
        val leftDays = DateUtil.getLeftDays(validTime)

        LogUtil.e("dev", "vipExpiredTime==$vipExpiredTime" + "trialExpiredTime==$trialExpiredTime" )

        // When neither time is positive, the recharge button's text and tag are left as they were.
        if (vipExpiredTime <= 0 && trialExpiredTime <= 0) {     // 未成为VIP
            validPeriodV.visibility = View.GONE
            expiredTextTV.visibility = View.VISIBLE
            expiredTextTV.setText(R.string.to_be_vip)
            expiredTimeTV.setTextSize(16f)
            expiredTextTV.setTextColor(expiredTextTV.getContext().getResources().getColor(R.color.color_2e3337))
        } else {
            // A negative day count from DateUtil means the period has passed, while 0 still counts
            // as valid.
            if (leftDays < 0) {  // 已到期
                validPeriodV.visibility = View.GONE
                expiredTextTV.visibility = View.VISIBLE
                expiredTextTV.setText(if (isVip) R.string.vip_expired else R.string.please_recharge)
                expiredTimeTV.textSize = 15f
                expiredTextTV.setTextColor(expiredTextTV.getContext().getResources().getColor(R.color.color_FF4B39))
            } else {  // 正常
                expiredTextTV.visibility = View.GONE
                validPeriodV.visibility = View.VISIBLE
                if (isVip) expiredTimeTitleTV.setText(R.string.vip_expired_time)
                else expiredTimeTitleTV.setText(R.string.trial_expired_time)
                expiredTimeTV.text = date
                expiredSoonV.visibility = if (leftDays < 7) View.VISIBLE else View.GONE
            }
            if (isVip) {
                rechargeBtn.setText(R.string.recharge)
                rechargeBtn.tag = 0
            } else {
                rechargeBtn.setText(R.string.recharge_now)
                rechargeBtn.tag = 1
            }
        }
        // The VIP logo is only shown while the VIP period is still valid
        setIsVip(isVip && leftDays >= 0)
    }

    fun setIsVip(isVip: Boolean) {
        isVipLogoV.visibility = if (isVip) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_bind_email -> mListener?.onClickBindEmail()
            R.id.btn_switch_account -> mListener?.onClickSwitchAccount()
            R.id.btn_recharge -> {
                LogUtil.e("dev", "v.tag==" + v!!.tag)
                val rechargeNowText = v.context.resources.getString(R.string.recharge_now)
                // The branch is chosen by comparing the button's current text with recharge_now,
                // not by its tag, so any other text, including text never set by setExpiredTime,
                // leads to onClickRenew.
                if (rechargeNowText == rechargeBtn.text.toString())  mListener?.onClickRecharge()
                else mListener?.onClickRenew()
            }
            R.id.user_center_coupon_ll -> mListener?.onClickMyCouponLl()
            R.id.user_center_order_ll -> mListener?.onClickMyOrderLl()

        }
    }
}
