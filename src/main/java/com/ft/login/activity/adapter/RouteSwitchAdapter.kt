/*
 * Shows route groups as expandable headers, with their nodes as children. groups and children are
 * parallel lists: children[i] holds the nodes of groups[i], so children needs at least as many
 * entries as groups. Group rows set two text fields directly, while child rows reuse the
 * NodeLayoutViewHolder stored in each view's tag.
 */
package com.ft.login.activity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.ft.login.R
import com.ft.login.activity.viewholder.NodeLayoutViewHolder
import com.ft.login.bean.ServerInfoData

/**
 * Route groups (name and remark) with their nodes, each node row drawn by NodeLayoutViewHolder.
 */
class RouteSwitchAdapter(
    private val context: Context,
    private val groups: List<ServerInfoData>,
    private val children: List<List<ServerInfoData>>
) : BaseExpandableListAdapter() {

    override fun getGroupCount() = groups.size

    override fun getChildrenCount(groupPosition: Int) = children[groupPosition].size

    override fun getGroup(groupPosition: Int): Any = groups[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any = children[groupPosition][childPosition]

    /**
     * Ids are positions only, which is why hasStableIds returns false.
     */
    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun hasStableIds() = false

    /**
     * Every node row is clickable, so child clicks reach the list's listener.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        // Reuses convertView, so only the two texts are reset for each group.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_route_group, parent, false)
        view.findViewById<TextView>(R.id.tv_group_name).text = groups[groupPosition].groupName
        view.findViewById<TextView>(R.id.tv_group_remark).text = groups[groupPosition].remark
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        // The holder is created once, when the row is inflated; a recycled row keeps its holder in
        // the tag and only gets new server data.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_route_child, parent, false).apply {
            tag = NodeLayoutViewHolder(this)
        }
        (view.tag as NodeLayoutViewHolder).setServerInfo(children[groupPosition][childPosition])
        return view
    }
}
