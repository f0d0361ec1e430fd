/*
 * Holds the list header, which shows either a static image or a banner carousel, and exposes the
 * banner and indicator for the caller to configure.
 */
package com.ft.login.activity.viewholder

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.adapter.ImageTitleAdapter
import com.ft.login.bean.AdPageData
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator

class VipSetHeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    private val bannerImage: ImageView = view.findViewById(R.id.iv_banner)
    private val bannerLayout: View = view.findViewById(R.id.banner_layout)

    /**
     * These are looked up anew on each call rather than cached in fields.
     */
    fun getBanner(): Banner<AdPageData, ImageTitleAdapter> = view.findViewById(R.id.banner)
    fun getIndicator(): CircleIndicator = view.findViewById(R.id.indicator)

    /**
     * Switching with INVISIBLE rather than GONE keeps both views' space, so the header size stays
     * the same in either state.
     */
    fun showBanner(show: Boolean) {
        if (show) {
            bannerImage.visibility = View.INVISIBLE
            bannerLayout.visibility = View.VISIBLE
        } else {
            bannerImage.visibility = View.VISIBLE
            bannerLayout.visibility = View.INVISIBLE
        }
    }
}
