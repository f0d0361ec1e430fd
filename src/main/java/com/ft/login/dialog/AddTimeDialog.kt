/*
 * Shows a full-screen floating panel whose clock display counts up to the VIP expiry time. show()
 * fills the screen, waits 500 ms, reveals the panel and plays its show animation. When that
 * animation ends, showTimeWithAnimate reads ApiProxy.getVipExpiredAt(), starts the display at
 * expiry minus the configured sign duration, and lets changeText step it up to expiry through
 * delayed posts on descriptionTextView. One second after expiry is reached, the dismiss animation
 * plays and the dialog closes. Tapping the background closes it at any time.
 */
package com.ft.login.dialog

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import com.ft.login.R
import com.ft.login.activity.helper.ConfigsHelper
import com.ft.login.api.ApiProxy
import com.ft.login.utils.DateUtil

class AddTimeDialog(val activity : Activity) : BaseDialog(activity,R.style.FloatDialog){
    private var floatView: FrameLayout? = null
    internal var descriptionTextView: TextView? = null
    private var hourTextView: TextView? = null
    private var minuteTextView: TextView? = null
    private var secondTextView: TextView? = null

    init {
        loadView()
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_time_counting
    }

    override fun initViews(view: View) {
        floatView = view.findViewById(R.id.float_view)
        // Kept invisible until the delayed reveal in show(), so the panel does not appear before
        // its show animation starts.
        floatView?.visibility = View.INVISIBLE
        descriptionTextView = view.findViewById(R.id.tv_description)
        hourTextView = view.findViewById(R.id.tv_hour)
        minuteTextView = view.findViewById(R.id.tv_min)
        secondTextView = view.findViewById(R.id.tv_sec)
        descriptionTextView?.text = ConfigsHelper.getSignText()
        findViewById<View>(R.id.bg).setOnClickListener { this.dismiss() }
    }

    override fun show() {
        super.show()
        updateWindowParams()
        descriptionTextView?.postDelayed({
            floatView?.visibility = View.VISIBLE
            showAnimation()
        }, 500)
    }

    /**
     * Stretches the window over the whole screen, anchored top-left; show() calls it right after
     * super.show().
     */
    private fun updateWindowParams() {
        val window = this.window!!
        val attributes = window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT
        attributes.gravity = Gravity.LEFT or Gravity.TOP
        this.window!!.attributes = attributes
    }

    /**
     * Counts from time minus the sign duration up to time in steps of one 34th of that duration,
     * about 34 updates. The start value is shown at once, and stepping begins 100 ms later.
     */
    private fun showTimeWithAnimate(time: Long) {
        val rewardTime = ConfigsHelper.getSignDuration()
        setTimeText(time - rewardTime)
        descriptionTextView?.postDelayed({
            changeText(time - rewardTime, time - rewardTime, time, rewardTime / 34)
        }, 100)
    }

    /**
     * Schedules one step. After the delay it either shows nextTime and recurses, or, once nextTime
     * reaches endTime, shows endTime exactly and queues the dismiss animation. fraction is the
     * larger distance from either end over the whole span, so it lies between 0.5 and 1. With 34
     * steps the first delay is about (33/34)^4*200 ≈ 177 ms, and a middle step gets 0.5^4*200 =
     * 12.5, truncated to 12 ms.
     */
    fun changeText(startTime: Long, time: Long, endTime: Long, gapTime: Long) {
        val nextTime = time + gapTime
        // Step delay grows towards both ends of the count and shrinks in the middle
        val fraction = Math.max(nextTime - startTime, endTime - nextTime) / (endTime - startTime).toFloat()
        val duration = (fraction * fraction * fraction * fraction * 200).toLong()
        Log.e("cc_test", "changeText: duration:$duration")
        descriptionTextView?.postDelayed(object : Runnable {
            override fun run() {
                if (nextTime < endTime) {
                    setTimeText(nextTime)
                    changeText(startTime, nextTime, endTime, gapTime)
                } else {
                    setTimeText(endTime)
                    descriptionTextView?.postDelayed({ showDismissAnimation() }, 1000)
                }
            }
        }, duration)
    }

    /**
     * Splits the HH:mm:ss text from DateUtil into the three fields. If fewer than three parts come
     * back, the fields keep their old text.
     */
    internal fun setTimeText(time: Long) {
        val timeFormat = DateUtil.getTimeFormat(time, "HH:mm:ss")
        val list = timeFormat.split(":")
        if (list.size < 3) {
            return
        }
        hourTextView?.text = list[0]
        minuteTextView?.text = list[1]
        secondTextView?.text = list[2]
    }

    private fun showAnimation() {
        showAnimation(floatView!!, R.anim.float_view_show) { showTimeWithAnimate(ApiProxy.getVipExpiredAt()) }
    }

    internal fun showDismissAnimation() {
        showAnimation(floatView!!, R.anim.float_view_dismiss) { dismiss() }
    }

    /**
     * Plays animationId on view and calls end from onAnimationEnd. This chains the show animation
     * into the count and the dismiss animation into dismiss().
     */
    private fun showAnimation(view: View, animationId: Int, end: () -> Unit) {
        val animation = AnimationUtils.loadAnimation(context, animationId)

        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
                Log.e("cc_test", "onAnimationRepeat: ")
            }

            override fun onAnimationEnd(animation: Animation?) {
                Log.e("cc_test", "onAnimationEnd: ")
                end()
            }

            override fun onAnimationStart(animation: Animation?) {
                Log.e("cc_test", "onAnimationStart: ")
            }

        })
        view.startAnimation(animation)
    }

}
