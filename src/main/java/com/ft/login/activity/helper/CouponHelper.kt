/*
 * Decides when to fetch claimable coupons for the signed-in user and shows them in a dialog.
 * checkReceiveCoupon takes the larger of the stored coupon id and the config's
 * gift_start_coupon_id, and fetches at once when that id changes but at most once a minute while
 * it stays the same. updateReceiveCoupon asks the API from that id and stores the id the dialog
 * returns, so later checks start from it.
 */
package com.ft.login.activity.helper

import android.content.Context
import com.ft.login.api.ApiProxy
import com.ft.login.bean.CouponResponse
import com.ft.login.dialog.coupon.ReceiveCouponDialog
import com.github.shadowsocks.utils.SharedPreferencesUtils

class CouponHelper(val context: Context, listener: ReceiveCouponDialog.OnClickListener) {
    /**
     * Coupon id last saved for this user, or -1 if none; the key includes the user id, so each
     * account keeps its own value.
     */
    private var startIndex: Int = SharedPreferencesUtils.getInstance().getPreferenceValue(getCouponKey(), -1)
    /**
     * Time of the last fetch in milliseconds; starting at 0 lets the first check pass the
     * one-minute wait.
     */
    private var lastCheckCoupon: Long = 0
    /**
     * Built on first access, so calling dismissDialog also creates the dialog if it does not exist
     * yet.
     */
    private val mReceiveCouponDialog: ReceiveCouponDialog by lazy {
        ReceiveCouponDialog(context).apply {
            setListener(listener)
        }
    }

    private fun getCouponKey(): String = "couponId_" + ApiProxy.getUserId()

    private fun saveStartIndex(index: Int) {
        startIndex = index
        SharedPreferencesUtils.getInstance().setPreferenceValue(getCouponKey(), index)
    }

    fun checkReceiveCoupon() {
        // A negative user id means no signed-in user, so nothing is fetched.
        if (ApiProxy.getUserId() < 0) return

        // Example: stored 5 and config 8 give 8, which differs from startIndex 5, so startIndex
        // becomes 8 and a fetch runs at once without the one-minute wait.
        val couponIndex: Int = Math.max(
            SharedPreferencesUtils.getInstance().getPreferenceValue(getCouponKey(), -1),
            ConfigsHelper.getConfig()?.gift_start_coupon_id?.toInt() ?: -1
        )

        val now = System.currentTimeMillis()
        if (couponIndex == startIndex) {
            // 未领取过优惠券，或者新拉到了优惠券，至少一分钟后才拉一次。
            // 弹出优惠券对话框后，需要等待1分钟再拉
            if (now - lastCheckCoupon <= 60 * 1000) {
                return
            }
        } else {
            startIndex = couponIndex
        }

        lastCheckCoupon = now
        updateReceiveCoupon()
    }

    fun dismissDialog() {
        if (mReceiveCouponDialog.isShowing) {
            mReceiveCouponDialog.dismiss()
        }
    }

    private fun updateReceiveCoupon() {
        ApiProxy.getCoupon(context, 3, startIndex.toString(), null, object :
            ApiProxy.RequestListener<CouponResponse> {
            override fun onSuccess(response: CouponResponse) {
                response.data?.let {
                    if (it.isNotEmpty()) {
                        // setCouponList returns an id to persist; only a positive id is saved, and
                        // the dialog is shown in either case.
                        val index = mReceiveCouponDialog.setCouponList(it)
                        if (index > 0) {
                            saveStartIndex(index)
                        }
                        mReceiveCouponDialog.show()
                    }
                }
            }

            override fun onLoginRequired() {

            }

            override fun onFailed(code: Int, message: String?) {

            }

        })
    }
}
