/*
 * Lists the user's login devices under a header row that states the allowed device count for VIP
 * or non-VIP users. Position 0 is always the header, and item i of the data list sits at position
 * i + 1. getItemViewType picks the holder type, and onBindViewHolder casts the holder to match.
 */
package com.ft.login.activity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ft.login.R
import com.ft.login.api.ApiProxy
import com.ft.login.bean.LoginDeviceInfoData

class LoginDeviceAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val itemList = mutableListOf<LoginDeviceInfoData>()

    /**
     * Replaces the whole list and redraws every row, including the header.
     */
    fun setDataList(data: List<LoginDeviceInfoData>) {
        itemList.clear()
        itemList.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_TYPE_ITEM) {
            LoginDeviceViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_login_device, parent, false))
        } else {
            LoginDeviceHeadViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_login_device_header, parent, false))
        }

    }

    /**
     * The header reads the VIP flag from ApiProxy each time it is bound, not once, so a rebind
     * picks up the current state.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            (holder as LoginDeviceHeadViewHolder).setData(ApiProxy.isVip())
        } else {
            (holder as LoginDeviceViewHolder).setData(itemList[position - 1])
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) ITEM_TYPE_HEADER else ITEM_TYPE_ITEM
    }

    /**
     * The extra 1 is the header, so an empty list still shows one row.
     */
    override fun getItemCount() = itemList.size + 1

    class LoginDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleText = itemView.findViewById<TextView>(R.id.tv_title)
        fun setData(data: LoginDeviceInfoData) {
            // The current device's name gets the current-device string appended to it.
            if (data.isCurrentDevice()) {
                titleText.text =
                    data.getDisplayName() + titleText.context.resources.getString(R.string.current_device)
            } else {
                titleText.text = data.getDisplayName()
            }
        }
    }

    class LoginDeviceHeadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val descText = itemView.findViewById<TextView>(R.id.tv_allow_num)
        fun setData(isVip: Boolean) {
            // Only the text resource changes; VIP and non-VIP users see different allowance
            // messages.
            if (isVip) descText.setText(R.string.user_devices_vip) else descText.setText(R.string.user_devices_not_vip)
        }
    }

    /**
     * HEADER is a val; ITEM has a private setter, so code outside this class cannot reassign it.
     */
    companion object {
        val ITEM_TYPE_HEADER = 0
        var ITEM_TYPE_ITEM = 1
            private set
    }
}
