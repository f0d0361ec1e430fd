/*
 * Builds a banner page for each AdPageData: one full-size ImageView per page, reused through
 * Holder, into which Glide loads that item's img_url.
 */
package com.ft.login.adapter

import android.app.Activity
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ft.login.bean.AdPageData
import com.youth.banner.adapter.BannerAdapter

/**
 * Banner pages showing each ad's img_url.
 */
class ImageTitleAdapter(private val activity: Activity, datas: MutableList<AdPageData>) :
    BannerAdapter<AdPageData, ImageTitleAdapter.Holder>(datas) {

    /**
     * The ImageView is the whole item view, and onBindView reaches it through this field.
     */
    class Holder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): Holder {
        val imageView = ImageView(parent.context)
        /**
         * The view fills the banner page, and CENTER_CROP scales the image to cover it and crops
         * whatever spills over.
         */
        imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return Holder(imageView)
    }

    override fun onBindView(holder: Holder, data: AdPageData, position: Int, size: Int) {
        Glide.with(activity).load(data.img_url).into(holder.imageView)
    }
}
