/*
 * Shows a fixed four-row "about" menu in a RecyclerView and reports row taps to an optional
 * listener. The init block builds the rows in order, and each row's type id equals its position.
 * onCreateViewHolder inflates one shared layout for every row. onBindViewHolder fills the holder
 * and attaches a click handler that passes the position and the row's data to the listener.
 */
package com.ft.login.activity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ft.login.R
import com.ft.login.activity.usercenter.StaticItemData

class AboutAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Row type ids 0–3, in the same order as the rows added in init. Only SERVICE_PROXY is a val;
     * the others have private setters, so code outside this class cannot reassign them.
     */
    companion object {
        val SERVICE_PROXY = 0
        var PRIVACY_PROXY = 1
            private set
        var LOGIN_DEVICE = 2
            private set
        var CHECK_VERSION = 3
            private set
    }

    /**
     * Filled only in init and never changed afterwards, so getItemCount is always 4.
     */
    private val itemList = mutableListOf<StaticItemData>()

    init {
        // Only this first row sets marginTop, which puts a gap above the list. The other rows use
        // StaticItemData's default margin.
        itemList.add(
            StaticItemData(
                SERVICE_PROXY,
                title = context.getString(R.string.service_proxy),
                marginTop = context.resources.getDimensionPixelOffset(R.dimen.dp_10)
            )
        )
        itemList.add(
            StaticItemData(
                PRIVACY_PROXY,
                title = context.getString(R.string.privacy_proxy)
            )
        )
        // hasNext = false hides the arrow icon on this row only.
        itemList.add(
            StaticItemData(
                LOGIN_DEVICE,
                title = context.getString(R.string.login_device),
                hasNext = false
            )
        )
        itemList.add(
            StaticItemData(
                CHECK_VERSION,
                title = context.getString(R.string.check_version)
            )
        )
    }

    /**
     * Until a listener is set, taps on rows are ignored.
     */
    private var onItemClickListener: OnClickAtItemListener? = null
    fun setOnItemClickListener(listener: OnClickAtItemListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_about, parent, false)
        return AboutItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holderView = (holder as AboutItemViewHolder)
        val data = itemList[position]
        holderView.setData(data)
        // Replaces any click handler left from an earlier bind on a recycled view. The lambda
        // captures this bind's position and data.
        holder.itemView.setOnClickListener {
            onItemClickListener?.onClickAt(position, data)
        }
    }

    override fun getItemCount() = itemList.size

    class AboutItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleText = itemView.findViewById<TextView>(R.id.tv_title)
        private val subtitleText = itemView.findViewById<TextView>(R.id.tv_subtitle)
        private val nextIcon = itemView.findViewById<View>(R.id.view_next)
        private val layoutContent = itemView.findViewById<LinearLayout>(R.id.layout_content)
        private var data: StaticItemData? = null
        /**
         * Returns null until setData has run on this holder.
         */
        fun getType() = data?.type

        fun setData(data: StaticItemData) {
            this.data = data
            titleText.text = data.title
            // A null subtitle hides the view. This also hides a subtitle left over when the holder
            // is reused.
            if (data.subTitle == null) {
                subtitleText.visibility = View.GONE
            } else {
                subtitleText.visibility = View.VISIBLE
                subtitleText.text = data.subTitle
            }
            nextIcon.visibility = if (data.hasNext) View.VISIBLE else View.GONE
            (layoutContent.layoutParams as LinearLayout.LayoutParams).also {
                // Both branches set topMargin to data.marginTop. Setting it on every bind resets
                // the margin a reused holder carried from another row, for example 10dp from row
                // 0.
                if (data.marginTop == 0) {
                    it.topMargin = 0
                } else {
                    it.topMargin = data.marginTop
                }
                layoutContent.layoutParams = it
            }
        }
    }

    /**
     * Receives the bound position and its StaticItemData when a row is tapped.
     */
    interface OnClickAtItemListener {

        fun onClickAt(position: Int, data: StaticItemData)
    }
}
