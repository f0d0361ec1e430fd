/*
 * Shows a fixed grid or list of six member benefits, each an icon with a title. The entries are
 * built once in init, and onBindViewHolder copies each icon and title into its holder.
 */
package com.ft.login.activity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ft.login.R
import com.ft.login.bean.MemberItemData

class MemberAdapter : RecyclerView.Adapter<MemberAdapter.MemberViewHolder>() {
    private val itemList = mutableListOf<MemberItemData>()

    init {
        setData()
    }

    /**
     * The titles are hard-coded strings rather than string resources, so they show the same text
     * whatever the locale.
     */
    private fun setData() {
        itemList.add(MemberItemData(R.mipmap.icon_zhuanshuxianlu,("专属线路")))
        itemList.add(MemberItemData(R.mipmap.icon_buxianliuliang,"不限流量"))
        itemList.add(MemberItemData(R.mipmap.icon_gaoqingliuchang,("高清流畅")))
        itemList.add(MemberItemData(R.mipmap.icon_baohuyinsi,("保护隐私")))
        itemList.add(MemberItemData(R.mipmap.icon_duoshebeilogin,("多设备登录")))
        itemList.add(MemberItemData(R.mipmap.icon_shujujiami,("数据加密")))
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        return MemberViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.member_item, parent, false))
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val data = itemList[position]
        holder.tipsIv.setImageResource(data.icon)
        holder.tipsTitleTv.text = data.title
    }

    /**
     * Both branches give itemList.size, which is 6 after init.
     */
    override fun getItemCount(): Int = if (itemList.isNotEmpty()) itemList.size else 0

    /**
     * The child views are looked up once, when the holder is created, and onBindViewHolder writes
     * to them directly.
     */
    class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tipsIv: ImageView = itemView.findViewById(R.id.tips_iv)
        var tipsTitleTv: TextView = itemView.findViewById(R.id.tips_title_tv)
    }

}
