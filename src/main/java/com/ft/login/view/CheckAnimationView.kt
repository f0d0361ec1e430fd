/*
 * Draws a check mark that grows as a stroked path over half a second. startHookAnimation clears
 * the path and sets its start point, then the animator adds one line segment per frame: down-right
 * for the first 35% of progress, then up-right. When the run ends, the listener's onShown is
 * called one second later, unless reset clears the path and cancels first.
 */
package com.ft.login.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

class CheckAnimationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {
    private val mPaint: Paint
    private val mPath: Path
    private var mAnimatorHook: ValueAnimator? = null
    private var onShowListener: OnShowListener? = null
    private val shown = Runnable { onShowListener?.onShown() }
    fun setCheckColor(color: Int) {
        mPaint.color = color
    }

    fun setOnShowListener(listener: OnShowListener) {
        onShowListener = listener
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawPath(mPath, mPaint)
    }

    fun startHookAnimation() {
        // The animator is built once and reused, so its geometry comes from the view size at the
        // first start.
        if (mAnimatorHook == null) mAnimatorHook = animator
        mPath.reset()
        mPath.moveTo((width / 4).toFloat(), (height / 2).toFloat())
        mAnimatorHook?.start()
    }

    fun reset() {
        mPath.reset()
        if (mAnimatorHook != null) {
            mAnimatorHook?.cancel()
            mAnimatorHook = null
        }
        // cancel() also ends the animator, so the shown event it posted is dropped here.
        removeCallbacks(shown)
        invalidate()
    }

    /**
     * With a 200x200 view the stroke starts at (50,100), bends at (85,135) when progress reaches
     * 0.35, and ends at (150,70); the 0.7 offset on the up-right leg makes it meet the bend point
     * exactly.
     */
    val animator: ValueAnimator
        get() {
            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.interpolator = LinearInterpolator()
            animator.duration = 500
            var time = 1
            val startX = width / 4
            val startY = height / 2
            val checkWidth = width / 2
            val bendAdded = booleanArrayOf(false)
            animator.addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                val step = value * checkWidth
                if (value < 0.35) {
                    mPath.lineTo(startX + step, startY + step)
                } else {
                    // A frame may skip past 0.35, so the bend point is added once explicitly to
                    // keep the corner sharp.
                    if (!bendAdded[0]) {
                        bendAdded[0] = true
                        mPath.lineTo(
                            startX + checkWidth * 0.35f,
                            startY + checkWidth * 0.35f
                        )
                    }
                    mPath.lineTo(
                        startX + step,
                        startY - step + checkWidth * 0.7f
                    )
                }
                time++
                postInvalidate()
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {}
                override fun onAnimationEnd(animation: Animator?) {
                    time = 1
                    // onShown runs one second after the stroke completes, posted through the
                    // view's message queue.
                    postDelayed(shown, 1000)
                }

                override fun onAnimationCancel(animation: Animator?) {}
                override fun onAnimationRepeat(animation: Animator?) {}
            })
            return animator
        }

    interface OnShowListener {
        fun onShown()
    }

    init {
        mPaint = Paint()
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeCap = Paint.Cap.ROUND
        mPaint.strokeWidth = 8f
        mPaint.isAntiAlias = true
        mPaint.color = Color.WHITE
        mPath = Path()
    }
}
