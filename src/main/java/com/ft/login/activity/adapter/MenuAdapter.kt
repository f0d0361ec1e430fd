/*
 * Shows a fixed side menu of three rows in a RecyclerView: account, plan purchase and version
 * check. The rows are built once in init from string, icon and dimension resources, and each row
 * is tagged with a type constant from the companion object. MenuItemViewHolder copies one row's
 * icon, title, optional subtitle, arrow and top margin onto an inflated item_menu view. A tap on a
 * row goes to the OnClickAtItemListener that was set last, along with the row's position and data,
 * so a caller can branch on data.type.
 */
package com.ft.login.activity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.activity.usercenter.StaticItemData
import com.github.shadowsocks.ShadowsocksApplication

class MenuAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Filled only in init and never changed afterward, so positions 0 to 2 always hold the same
     * rows.
     */
    private val itemList = mutableListOf<StaticItemData>()
    /**
     * Null until setOnItemClickListener is called, and the safe call in onBindViewHolder ignores
     * taps until then.
     */
    private var onItemClickListener: OnClickAtItemListener? = null

    /**
     * Type tags kept in each StaticItemData so listeners can tell rows apart; USER_CENTER is
     * read-only, and the other two can be reassigned only from inside this class.
     */
    companion object {
        //个人中心
        val USER_CENTER = 0
        //购买套餐
        var PLAN_TO_BUY = 1
            private set
        //检查新版本
        var CHECK_VERSION = 2
            private set
    }


    /**
     * Only the first row gets a top margin, dp_10 converted to pixels; the version row sets a
     * subtitle and hides the arrow, while the other rows leave those at StaticItemData's defaults.
     */
    init {
        itemList.add(StaticItemData(type = USER_CENTER, iconId = R.mipmap.menu_person, title = context.getString(
                R.string.account_title), marginTop = context.resources.getDimensionPixelOffset(R.dimen.dp_10)))
        itemList.add(StaticItemData(type = PLAN_TO_BUY, iconId = R.mipmap.menu_taocan, title = context.getString(
                R.string.plan_to_buy)))
        itemList.add(StaticItemData(type = CHECK_VERSION, iconId = R.mipmap.menu_update, title = context.getString(
                R.string.check_version),subTitle = "V4.3.5", hasNext = false))
    }

    fun setOnItemClickListener(listener: OnClickAtItemListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_menu, parent, false)
        return MenuItemViewHolder(view)
    }

    /**
     * The cast holds because onCreateViewHolder returns a MenuItemViewHolder for every view type;
     * the click listener is replaced on each bind so a recycled view reports the row it now shows.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        with(holder as MenuItemViewHolder) {
            val data = itemList[position]
            setData(data)
            itemView.setOnClickListener {
                onItemClickListener?.onClickAt(position, data)
            }
        }
    }


    override fun getItemCount(): Int = itemList.size

    class MenuItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleText: TextView = itemView.findViewById(R.id.tv_title)
        private val subtitleText: TextView = itemView.findViewById(R.id.tv_subtitle)
        private val nextIcon: View = itemView.findViewById(R.id.view_next)
        private val layoutContent: LinearLayout = itemView.findViewById(R.id.layout_content)
        private val iconIv: ImageView = itemView.findViewById(R.id.icon_iv)
        private var data: StaticItemData? = null


        fun setData(data: StaticItemData) {
            layoutContent.setBackgroundColor(ShadowsocksApplication.getContext().resources.getColor(R.color.color_383d41))
            this.data = data
            iconIv.setImageResource(data.iconId)
            titleText.text = data.title
            // A null subtitle hides the line with GONE, and a recycled view that showed a subtitle
            // before is set VISIBLE again.
            if (data.subTitle == null) {
                subtitleText.visibility = View.GONE
            } else {
                subtitleText.visibility = View.VISIBLE
                subtitleText.text = data.subTitle
            }
            nextIcon.visibility = if (data.hasNext) View.VISIBLE else View.GONE
            // The cast requires layout_content to sit inside a LinearLayout; the margin is reset
            // on every bind, including to 0, so a view recycled from the first row loses its gap.
            val params = layoutContent.layoutParams as LinearLayout.LayoutParams
            if (data.marginTop == 0) params.topMargin = 0 else params.topMargin = data.marginTop
            layoutContent.layoutParams = params
        }

        /**
         * Returns null until setData has run at least once.
         */
        fun getType(): Int?{
            return data?.type
        }

    }

    interface OnClickAtItemListener {
        fun onClickAt(position: Int, data: StaticItemData)
    }

}
