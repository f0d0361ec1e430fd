/*
 * A connect button that switches its layered child views among start, connecting and connected
 * looks. setButtonState is the single entry point: it shows or hides the scale layer, start image,
 * progress bar and connected background, runs the matching animation and turns clicks on or off.
 * On reaching connected it fades in the connected background and, when that finishes, draws the
 * check mark, but only if the state is still connected then.
 */
package com.ft.login.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.ft.login.R

class LTZStartConnectButton(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : FrameLayout(context, attributeSet, defStyleAttr) {
    constructor(ctx: Context) : this(ctx, null, 0)

    constructor(ctx: Context, attrs: AttributeSet) : this(ctx, attrs, 0)

    /**
     * Init blocks and property initializers run in declaration order, so the layout must be
     * inflated here before the findViewById calls below.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.button_connect, this)
    }

    private val connectBackgroundView: View = findViewById(R.id.layer_background)
    private val connectedBackgroundView: View = findViewById(R.id.layer_connected_background)
    private val startConnectView: View = findViewById(R.id.layer_scale)
    private val startImage: View = findViewById(R.id.image_start)
    private val progressBar: ProgressBar = findViewById(R.id.load_img)
    private val checkView: CheckAnimationView = findViewById(R.id.check_view)
    /**
     * Starts as unknown so that the first real state passed in is always applied.
     */
    var state = ButtonState.unknown
        private set

    private var connectIndicatorAnimator: Animation? = null
    private var connectedAnimation: Animation? = null

    fun setButtonState(state: ButtonState) {
        // Repeating the current state does nothing, so running animations are not restarted.
        if (this.state == state) return
        this.state = state
        // Any other state, such as unknown, is recorded without touching the views.
        when (state) {
            ButtonState.start -> {
                startConnectView.visibility = View.VISIBLE
                startImage.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                startIndicateAnimation()
                connectedBackgroundView.clearAnimation()
                connectedBackgroundView.visibility = View.GONE
                checkView.reset()
                isEnabled = true
            }
            // Clicks are disabled while connecting; reset also drops any check mark and its
            // pending shown callback.
            ButtonState.connecting -> {
                startConnectView.visibility = View.GONE
                startImage.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                startConnectView.clearAnimation()
                connectedBackgroundView.clearAnimation()
                connectedBackgroundView.visibility = View.GONE
                checkView.reset()
                isEnabled = false
            }
            // The check view is not reset here; it is drawn once the alpha animation ends.
            ButtonState.connected -> {
                progressBar.visibility = View.GONE
                startConnectView.visibility = View.GONE
                connectedBackgroundView.visibility = View.VISIBLE
                startImage.visibility = View.GONE
                startConnectedAnimation()
                startConnectView.clearAnimation()
                isEnabled = true
            }
            else -> {}
        }
    }

    private fun startIndicateAnimation() {
        // Animations are loaded on first use and the same instance is replayed afterwards.
        if (connectIndicatorAnimator == null)
            connectIndicatorAnimator = AnimationUtils.loadAnimation(
                context,
                R.anim.animation_connect_button_scal
            )
        connectIndicatorAnimator?.let(startConnectView::startAnimation)
    }

    private fun startConnectedAnimation() {
        if (connectedAnimation == null) {
            connectedAnimation = AnimationUtils.loadAnimation(context, R.anim.animation_connected_button_alpha)
            connectedAnimation?.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    // The state may have changed while the fade ran, so the check is drawn only if
                    // it is still connected.
                    if (state == ButtonState.connected) {
                        checkView.startHookAnimation()
                    }
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })
        }
        connectedAnimation?.let(connectedBackgroundView::startAnimation)
    }
}
