/*
 * Popup announcing received coupons. setCouponList fills a LinearLayout with at most three
 * inflated coupon views and returns the highest id found in the whole list. The use-now button
 * notifies the registered listener and then dismisses, while the close button only dismisses.
 * setCouponList relies on mCouponLayout, which is assigned in initViews.
 */
package com.ft.login.dialog.coupon

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ft.login.R
import com.ft.login.bean.CouponListData
import com.ft.login.dialog.BaseDialog

class ReceiveCouponDialog(context: Context) : BaseDialog(context) {
    private lateinit var mCouponLayout: LinearLayout
    /**
     * Optional; while it is null, use-now only dismisses the dialog.
     */
    private var mDialogListener: ReceiveCouponDialog.OnClickListener? = null


    init {
        loadView()
    }

    fun setListener(listener: ReceiveCouponDialog.OnClickListener) {
        mDialogListener = listener
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_recieve_coupon
    }

    override fun initViews(view: View) {
        mCouponLayout = view.findViewById<LinearLayout>(R.id.layout_coupons)
        val btnUseNow: View = view.findViewById(R.id.btn_use_now);
        btnUseNow.setOnClickListener {
            mDialogListener?.onUseNowClicked()
            dismiss()
        }
        view.findViewById<View>(R.id.btn_close).setOnClickListener { dismiss() }
    }

    /**
     * 展示最多三张代金券
     */
    fun setCouponList(list: List<CouponListData>): Int {
        // Clears the previous items so repeated calls do not stack views.
        mCouponLayout.removeAllViews()
        var couponId = 0
        for (i in list.indices) {
            // Only the first three elements get a view, but the loop still walks every element to
            // find the largest id.
            if (i < 3) {
                val couponItem = ReceiveCouponItem(context)
                couponItem.setAmount(list[i].getDisplayAmount())
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // Weight 1 on wrap_content items shares any leftover width equally between them.
                params.weight = 1f
                // The margin goes only between items, never before the first one.
                if (i > 0) {
                    params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.dp_20)
                }
                mCouponLayout.addView(couponItem.view, params)
            }
            // For example, ids 4, 9, 7, 12 show the first three coupons and return 12; an empty
            // list, or one whose ids are all 0 or less, returns 0.
            if (list[i].id > couponId) {
                couponId = list[i].id
            }
        }
        return couponId
    }

    interface OnClickListener {
        fun onUseNowClicked()
    }

    class ReceiveCouponItem(context: Context) {
        /**
         * Inflated without a parent; the layout params are supplied when the view is added.
         */
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_receive_coupon, null)
        private val amountTextView: TextView = view.findViewById(R.id.tv_amount)

        fun setAmount(amount: String) {
            amountTextView.text = amount
        }
    }
}
