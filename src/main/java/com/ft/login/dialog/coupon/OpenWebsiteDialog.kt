/*
 * Dialog offering up to three third-party sites as icon buttons. setWebsiteList rebuilds the
 * content row from a list. Each icon's tap passes that entry's package name and URL to the
 * listener. The listener is read at tap time, so setting it after the list still works.
 */
package com.ft.login.dialog.coupon

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.ft.login.R
import com.ft.login.bean.WebsiteBean
import com.ft.login.dialog.BaseDialog
import com.github.shadowsocks.utils.DensityUtil

/**
 * @desc: 打开三方官网下单 Dialog
 */
class OpenWebsiteDialog(context: Context) : BaseDialog(context) {
    private lateinit var mContentLayout: LinearLayout
    private var mDialogListener: OnClickListener? = null

    init {
        this.loadView()
    }

    fun setListener(listener: OnClickListener) {
        mDialogListener = listener
    }

    override fun initViews(view: View) {
        mContentLayout = view.findViewById(R.id.layout_content)
        view.findViewById<View>(R.id.btn_close).setOnClickListener { dismiss() }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_open_website
    }

    fun setWebsiteList(list: MutableList<WebsiteBean>) {
        // Old icons are removed first, so repeated calls replace the row instead of adding to it.
        mContentLayout.removeAllViews()
        list.withIndex().forEach{
            val index = it.index
            val item = it.value
            // Entries from the fourth on are skipped; the first three become 45dp squares, with a
            // dp_20 left gap before the second and third.
            if (index < 3){
                val imageButton = ImageView(context)
                val params = LinearLayout.LayoutParams(DensityUtil.dp2px(context, 45),
                        DensityUtil.dp2px(context, 45))
                if (index > 0)
                    params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.dp_20)
                mContentLayout.addView(imageButton, params)
                Glide.with(context).load(item.icon_url).into(imageButton)
                imageButton.setOnClickListener {
                    mDialogListener?.onClickAtWebsite(item.package_name, item.website_url)
                }
            }
        }
    }

    interface OnClickListener{
        /**
         * 跳转到对应的三方官网
         * packageName 对应 app 的包名
         * url 对应的官网链接
         */
        fun onClickAtWebsite(packageName: String, url: String)
    }

}
