/*
 * Binds one server row: its name, a country flag loaded with Glide, a load level shown as text and
 * icon, a checked marker and an extra attach text. setServerInfo is the entry point and calls the
 * other setters in a fixed order. Each setter writes every view it owns, so a recycled row does
 * not keep values from an earlier server.
 */
package com.ft.login.activity.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ft.login.R
import com.ft.login.bean.ServerInfoData

class NodeLayoutViewHolder(view: View): BaseViewHolder(view) {
    private val countryImageView:ImageView
    private val serverNameText:TextView
    private val delayImageView:ImageView
    private val delayTextView:TextView
    /**
     * Nullable and updated only through ?., so a layout without radio_check_iv can still be bound.
     */
    private var radioButtonIv: ImageView? = null

    init {
        this.countryImageView = view.findViewById(R.id.iv_country)
        this.serverNameText = view.findViewById(R.id.tv_route_server)
        this.delayImageView = view.findViewById(R.id.iv_delay_state)
        this.delayTextView = view.findViewById(R.id.tv_delay_state)
        this.radioButtonIv = view.findViewById(R.id.radio_check_iv)

    }

    fun setNodeState(flag:Int){
        // Made visible first because the fallback branch hides it; without this, a recycled row
        // would stay hidden.
        this.delayImageView.visibility = View.VISIBLE
        // Flags 0 to 4 give idle, unblocked, general, busy and congestion; any other value, such
        // as -1 or 5, clears the text and hides the icon.
        if (flag == 0){
            this.delayTextView.text = getString(R.string.idle)
            this.delayImageView.background = getResources().getDrawable(R.drawable.icon_delay_idle)
        } else if(flag == 1){
            this.delayTextView.text = getString(R.string.unblocked)
            this.delayImageView.background = getResources().getDrawable(R.drawable.icon_delay_unblocked)
        }else if(flag == 2){
            this.delayTextView.text = getString(R.string.general)
            this.delayImageView.background = getResources().getDrawable(R.drawable.icon_delay_general)
        }else if(flag == 3){
            this.delayTextView.text = getString(R.string.busy)
            this.delayImageView.background = getResources().getDrawable(R.drawable.icon_delay_busy)
        }else if(flag == 4){
            this.delayTextView.text = getString(R.string.congestion)
            this.delayImageView.background = getResources().getDrawable(R.drawable.icon_delay_congestion)
        }else{
            this.delayTextView.text = ""
            this.delayImageView.visibility = View.GONE
        }
    }

    /**
     * A name equal to the smart-route string forces the idle state. setServerInfo then calls
     * setNodeState with jam_flag, so there the flag wins.
     */
    fun setNodeName(name:String, countryIconUrl:String){
        this.serverNameText.text = name
        if(name == getString(R.string.smart_route)){
            setNodeState(0)
        }
        // An empty icon URL hides the flag image. Otherwise Glide shows the default country icon
        // while loading and on error, and caches the decoded resource on disk.
        if(countryIconUrl.isEmpty()){
            this.countryImageView.visibility = View.GONE
        } else{
            this.countryImageView.visibility = View.VISIBLE
            val requestOptions = RequestOptions()
                    .placeholder(R.mipmap.country_default_icon)
                    .error(R.mipmap.country_default_icon)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            Glide.with(view).load(countryIconUrl).apply(requestOptions).into(this.countryImageView)
        }
    }

    fun setServerInfo(data: ServerInfoData) {
        setNodeName(data.server_name, data.country_icon)
        setNodeState(data.jam_flag)
        // The checked state is shown through isEnabled on the image.
        radioButtonIv?.isEnabled = data.isChecked
        // Found on every bind rather than in init; a null attach is written as an empty string so
        // old text is cleared.
        val attachContentTv = view.findViewById<TextView>(R.id.child_attach)
        attachContentTv.text = data.attach ?: ""
    }
}
