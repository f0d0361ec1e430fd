/*
 * Placeholder view for a list that shows a loading spinner, an empty message or a network error.
 * The constructor inflates the layout, centers it in the parent and makes it tappable. setType
 * picks the image, text and spinner for a state and records that state. A tap calls the refresh
 * listener only while the recorded state is NETWORK_ERROR.
 */
package com.ft.login.dialog.coupon

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.ft.login.R

class EmptyViewManager(val context: Context, val parent: ViewGroup,
                       val onRefreshListener: OnRefreshListener?) {

    private var type: EmptyType = EmptyType.LOADING
    val view = LayoutInflater.from(context).inflate(R.layout.layout_empty_view, null)
    private val imageView = view.findViewById<ImageView>(R.id.iv_image)
    private val textView = view.findViewById<TextView>(R.id.tv_description)
    private val loadingView = view.findViewById<ImageView>(R.id.iv_loading)

    init {
        // FrameLayout parameters with centered gravity, so the placeholder sits in the middle of a
        // FrameLayout parent.
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        parent.addView(view, params)
        view.setOnClickListener {
            if (type == EmptyType.NETWORK_ERROR) onRefreshListener?.refreshData()
        }
    }

    fun setType(type: EmptyType) {

        // The defaults describe the loading case, and each branch overrides only what differs;
        // e.g. NETWORK_ERROR swaps the text and image and turns the spinner off.
        var resId = R.string.network_loading
        var imgId = R.mipmap.empty_coupon
        var isLoading = true
        when (type) {
            EmptyType.EMPTY_COUPON -> {
                resId = R.string.have_no_coupon
                isLoading = false
            }
            EmptyType.NETWORK_ERROR -> {
                resId = R.string.have_no_network
                imgId = R.mipmap.network_error
                isLoading = false
            }
            EmptyType.EMPTY_ORDER -> {
                resId = R.string.have_no_order
                isLoading = false
            }
            EmptyType.LOADING -> { imgId = R.mipmap.network_error }
            else -> {
                imgId = R.mipmap.network_error
                isLoading = false
            }
        }

        // Spinner and message never show together: LOADING shows only the spinner, and every other
        // state shows only the image and text.
        loadingView.visibility = if (isLoading) View.VISIBLE else View.GONE
        imageView.visibility = if (isLoading) View.GONE else View.VISIBLE
        textView.visibility = if (isLoading) View.GONE else View.VISIBLE
        imageView.setImageResource(imgId)
        textView.setText(resId)
        this.type = type
    }

    fun getType() = type

    fun setVisible(isVisible: Boolean) {
        view.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    interface OnRefreshListener {
        /**
         * 重新加载数据
         */
        fun refreshData()
    }

}
