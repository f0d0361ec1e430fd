/*
 * Shows a daily sign-in entry whose look follows ApiProxy's can-sign and has-signed flags, and
 * sends the sign request when it is tapped. The constructor wires the views and the click
 * handling. manageEntry shows or hides the entry and, once the user has signed, starts a check
 * every minute that calls updateListener after the calendar day changes. DisableTagViewHolder is
 * created lazily over the entry view and owns the tag's slide and fade animations and its 3-second
 * auto-hide.
 */
package com.ft.login.activity.helper

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ft.login.R
import com.ft.login.activity.usercenter.SwitchAccountActivity
import com.ft.login.activity.usercenter.UserCenterActivity
import com.ft.login.api.ApiProxy
import com.ft.login.base.BaseActivity
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.UserInfoBean
import com.ft.login.utils.DateUtil
import com.github.shadowsocks.utils.DensityUtil
import com.github.shadowsocks.utils.ToastUtils

class DailySignHelper(
    val activity: BaseActivity,
    val viewId: Int,
    val updateListener: (() -> Unit)? = null
) {
    /**
     * Starts at construction time. dateCheckRunnable compares the current time with it to detect a
     * new day, then overwrites it.
     */
    private var lastUpdateTime = System.currentTimeMillis()

    private var animationView: View? = null
    private var descriptionView: View? = null
    private var signedView: ImageView? = null
    private var entryView: View? = null
    private var hideHolder: DisableTagViewHolder? = null

    init {
        // The container must exist in the activity's current layout, because the result is used
        // without a null check.
        val view = activity.findViewById<View>(viewId)
        val iv = view.findViewById<ImageView>(R.id.iv_sign)
        Glide.with(activity).asGif().load(R.raw.tag_sign_gif).into(iv)
        animationView = iv
        descriptionView = view.findViewById(R.id.ll_sign_description)
        signedView = view.findViewById(R.id.iv_signed)
        val textView: TextView = view.findViewById(R.id.tv_send)

        // An empty sign text hides the label rather than showing a blank one.
        val signText = ConfigsHelper.getSignText()
        if (signText.isNotEmpty()) {
            textView.visibility = View.VISIBLE
            textView.text = signText
        } else {
            textView.visibility = View.GONE
        }

        // The flags are read again on each click. Losing the right to sign only hides the entry,
        // and has-signed still chooses between signing now and flashing the tag with auto-hide.
        view.setOnClickListener {
            if (!ApiProxy.getCanSign()) {
                entryView?.visibility = View.GONE
            }
            if (!ApiProxy.getHasSign()) {
                doDailySign(activity)
                showDisable()
            } else {
                getHideHolder().showTagViewWithAnimation()
            }
        }
        // Assigned last, and read only later by the click handler and getHideHolder.
        entryView = view
    }

    /**
     * Builds the holder on first use from entryView, so it must not run before init has finished.
     */
    private fun getHideHolder(): DisableTagViewHolder {
        if (hideHolder == null) {
            hideHolder = DisableTagViewHolder(entryView!!)
        }
        return hideHolder!!
    }

    /**
     * When signing is allowed, the entry is refreshed, which also starts or stops the minute
     * check. Otherwise the entry is only hidden.
     */
    fun manageEntry() {
        entryView?.visibility = if (ApiProxy.getCanSign()) {
            updateEnable()
            View.VISIBLE
        } else View.GONE
    }

    /**
     * Only VIP users can sign; others get the expired toast and the entry is hidden. Every
     * callback ends the progress shown before the request.
     */
    fun doDailySign(activity: BaseActivity) {
        if (ApiProxy.isVip()) {
            activity.showProgress()
            ApiProxy.dailySign(activity, object : ApiProxy.RequestListener<BaseDataResponse<UserInfoBean>> {
                override fun onSuccess(resp: BaseDataResponse<UserInfoBean>) {
                    activity.endProgress()
                    UserCenterActivity.launch(activity, true)
                    // After a successful sign, the tag stays shown with no auto-hide.
                    getHideHolder().showTagViewWithAnimation(false)
                }

                override fun onLoginRequired() {
                    activity.endProgress()
                    SwitchAccountActivity.launchLogin(activity)
                }

                override fun onFailed(code: Int, message: String?) {
                    activity.endProgress()
                    ToastUtils.showShort(message)
                }
            })
        } else {
            ToastUtils.showShort(R.string.vip_expired)
            entryView?.visibility = View.GONE
        }
    }

    /**
     * Removing dateCheckRunnable first keeps at most one pending check. Polling runs only while
     * signed and stops when the entry goes back to unsigned.
     */
    private fun updateEnable() {
        entryView?.removeCallbacks(dateCheckRunnable)
        if (ApiProxy.getHasSign()) {
            showDisable()
            checkUpdate()
        } else {
            showEnable()
            entryView?.removeCallbacks(dateCheckRunnable)
        }
    }

    private fun showDisable() {
        animationView?.visibility = View.GONE
        descriptionView?.visibility = View.GONE
        signedView?.setImageResource(R.mipmap.tag_sign_disable)
        getHideHolder().hide()
    }

    private fun showEnable() {
        hideHolder?.showTagViewWithAnimation(false)
        animationView?.visibility = View.VISIBLE
        descriptionView?.visibility = View.VISIBLE
        signedView?.setImageResource(R.mipmap.tag_sign_normal)
    }

    // Notifies the listener once the day has changed, then re-schedules itself every minute.
    val dateCheckRunnable = Runnable {
        val time = System.currentTimeMillis()
        // Example: with lastUpdateTime at 23:59:30 and a run at 00:00:30 the next day, isSameDate
        // is false and the listener fires. The next run compares against 00:00:30 and does not
        // fire again.
        if (!DateUtil.isSameDate(time, lastUpdateTime)) {
            updateListener?.invoke()
        }
        lastUpdateTime = time
        checkUpdate()
    }

    /**
     * Removing before posting keeps one pending check, so repeated calls restart the 60-second
     * wait instead of stacking.
     */
    private fun checkUpdate() {
        entryView?.removeCallbacks(dateCheckRunnable)
        entryView?.postDelayed(dateCheckRunnable, 60000L)
    }

    /**
     * Shown means translationX 0 and alpha 1. Hidden means shifted right by 37 dp, converted to
     * pixels, and faded to 0.7. Each move takes 300 ms. disableShowing starts true.
     */
    class DisableTagViewHolder(val view: View) {
        private var disableShowing = true
        private val movePath = DensityUtil.dp2px(view.context, 37)
        private val animatorTime = 300L

        val delayHide = Runnable { hideTagViewWithAnimation() }

        fun showTagViewWithAnimation(autoHide: Boolean=true) {
            // If the tag is already showing, this only restarts the 3-second auto-hide, or stops it
            // when autoHide is false.
            if (disableShowing) {
                if (autoHide) hide() else view.removeCallbacks(delayHide)
                return
            }
            ObjectAnimator.ofFloat(view, "translationX", view.translationX, 0f)
                .apply { duration = animatorTime }
                .run {
                    val anim2 = ObjectAnimator.ofFloat(view, "alpha", view.alpha, 1f)
                        .apply { duration = animatorTime }
                    AnimatorSet()
                        .apply { playTogether(this@run, anim2); start() }
                }
            // Only the auto-hide path marks the tag as showing again; with autoHide false the flag
            // keeps its value.
            if (autoHide) {
                disableShowing = true
                hide()
            } else {
                view.removeCallbacks(delayHide)
            }
        }

        /**
         * Schedules the slide-out 3000 ms later and replaces any pending one, so each call
         * restarts the countdown.
         */
        fun hide() {
            view.removeCallbacks(delayHide)
            view.postDelayed(delayHide, 3000L)
        }

        private fun hideTagViewWithAnimation() {
            ObjectAnimator.ofFloat(view, "translationX", view.translationX, movePath.toFloat())
                .apply { duration = animatorTime }
                .run {
                    val anim2 = ObjectAnimator.ofFloat(view, "alpha", view.alpha, 0.7f)
                        .apply { duration = animatorTime }
                    AnimatorSet()
                        .apply { playTogether(this@run, anim2); start() }
                }
            // Cleared once the slide-out starts, so the next show call animates the tag back in.
            disableShowing = false
        }
    }
}
