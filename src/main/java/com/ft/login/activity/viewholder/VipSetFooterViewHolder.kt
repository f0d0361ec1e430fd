/*
 * Shows the payment-channel choices and the coupon row at the foot of a list, and reports choices
 * and clicks through PayWayListener. There are two separate flows. One parses a "|"-separated
 * channel string into PayWayData and shows it as RadioButtons in a RadioGroup. The other takes
 * ZfOutChannel objects and inflates custom rows into a LinearLayout, tracking the selection by
 * hand. Each updatePayWay builds its views only on its first effective call, because a filled
 * selection field blocks later calls and so stops rows from being added twice. The coupon methods
 * only change the text and colour of the single coupon label.
 */
package com.ft.login.activity.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ft.login.R
import com.ft.login.bean.PayWayData
import com.ft.login.bean.SetMealResponse

class VipSetFooterViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
    private val couponLayout: View = view.findViewById(R.id.btn_coupon)
    private val mCouponTextView: TextView = view.findViewById(R.id.tv_coupon_state)

    private val radioGroup: RadioGroup = view.findViewById(R.id.radio_group)
    private val radioLl: LinearLayout = view.findViewById(R.id.radio_ll)
    /**
     * Filled once by the string flow; its order is the order of the rows on screen.
     */
    private val channelList = ArrayList<PayWayData>()
    /**
     * Filled once by the object flow; findSelectTypeObject looks up clicked rows here.
     */
    private val channelListNew = ArrayList<SetMealResponse.ZfOutChannel>()

    /**
     * An empty string means the string flow has not run yet, and updatePayWay checks for it.
     */
    private var selectType: String = ""
    private var selectTypeNew: SetMealResponse.ZfOutChannel? = null

    private var mListener: PayWayListener? = null

    init {
        couponLayout.setOnClickListener(this)
    }

    fun setListener(listener: PayWayListener?) {
        mListener = listener
    }

    fun updatePayWay(outChannel: String, defaultChannel: String) {
        // For example, outChannel "a|b" with defaultChannel "b" selects "b" when both are
        // recognized; a second call does nothing once selectType is set.
        if (outChannel.isNotEmpty() && selectType.isEmpty()) {
            val payWayArray = outChannel.split("|")
            if (payWayArray.isEmpty()) return

            payWayArray.forEach {
                // Types for which getDataByType yields null are dropped, so they get no button.
                PayWayData.getDataByType(it)?.let { data ->
                    channelList.add(data)
                }
            }

            // The default is taken when it is one of the recognized channels. Otherwise the first
            // recognized channel is used, or "" when none is recognized.
            selectType = if (defaultChannel.isNotEmpty() && channelList.any { it.type == defaultChannel }) defaultChannel
            else if (channelList.isNotEmpty()) channelList[0].type else ""
            // The listener hears the initial choice before any button exists, even when that
            // choice is "".
            mListener?.onSelectedPayWayChanged(selectType)

            // The buttons are built and pre-checked before the change listener is attached, so the
            // initial check does not report a second change.
            onCreateRadioButtons()
            initRadioGroupListener()
        }
    }


    fun updatePayWay(outChannel: List<SetMealResponse.ZfOutChannel>, defaultChannel: SetMealResponse.ZfOutChannel) {
        if (outChannel.isNotEmpty() && selectTypeNew == null) {
            channelListNew.addAll(outChannel)

            // The default must be in the list by ZfOutChannel equality; otherwise the first entry
            // wins, or null when the list is empty.
            selectTypeNew = if (outChannel.contains(defaultChannel)) defaultChannel else if (channelListNew.isNotEmpty()) channelListNew[0] else null
            selectTypeNew?.let { mListener?.onSelectedPayWayChanged(it) }

            // The rows are built after selectTypeNew is set, so the matching row is drawn as
            // selected.
            onCreateRadioButtonsNew()
            initRadioGroupListenerNew()
        }
    }

    private fun onCreateRadioButtons() {
        channelList.forEach {
            val radioButton = LayoutInflater.from(itemView.context).inflate(R.layout.radio_button_pay_way, radioGroup, false) as RadioButton
            radioButton.text = radioButton.context.getString(it.nameId)
            radioButton.setCompoundDrawablesWithIntrinsicBounds(it.icon, 0, R.drawable.selector_pay_way_checkbox, 0)
            // The id is the icon resource, so checkedId in the group listener resolves back to
            // this button, whose tag carries its PayWayData.
            radioButton.id = it.icon
            radioButton.tag = it
            if (selectType == it.type) radioButton.isChecked = true

            radioGroup.addView(radioButton)
        }
    }

    private fun onCreateRadioButtonsNew() {
        channelListNew.forEach {
            val radioButtonItem = LayoutInflater.from(itemView.context).inflate(R.layout.radio_button_pay_way_new, radioLl, false) as RelativeLayout
            val iconView = radioButtonItem.findViewById<ImageView>(R.id.pay_icon)
            val nameView = radioButtonItem.findViewById<TextView>(R.id.pay_name_tv)
            val selectIconView = radioButtonItem.findViewById<ImageView>(R.id.pay_select_iv)
            // 创建RequestOptions
            val requestOptions = RequestOptions()

            // 设置默认图片和错误图片
            requestOptions.placeholder(radioButtonItem.context.getDrawable(R.mipmap.pay_icon_default))
            requestOptions.error(radioButtonItem.context.getDrawable(R.mipmap.pay_icon_default))

            // 使用Glide加载网络图片并设置给iconView
            Glide.with(radioButtonItem.context)
                .load(it.icon_url)
                .apply(requestOptions)
                .into(iconView)
            nameView.text = it.name
            // The row tag holds the out_channel string, which both the click handler and
            // updateSelectItem read back.
            radioButtonItem.tag = it.out_channel
            // The data object's isSelect flag is kept in step with the row's selected icon.
            if (selectTypeNew?.out_channel == it.out_channel) {
                it.isSelect = true
                selectIconView.isSelected = true
            } else {
                it.isSelect = false
                selectIconView.isSelected = false
            }
            radioButtonItem.setOnClickListener {
                val outChannel = radioButtonItem.tag as String
                // Clicking the row that is already selected only re-marks it and sends no
                // notification.
                if (selectTypeNew?.out_channel == outChannel) {
                    selectIconView.isSelected = true
                    return@setOnClickListener
                }
                // This may become null when no entry in channelListNew has this out_channel.
                selectTypeNew = findSelectTypeObject(outChannel)

                // All rows are repainted so that the previously selected row loses its mark.
                updateSelectItem()
                selectTypeNew?.let { mListener?.onSelectedPayWayChanged(it) }
            }

            radioLl.addView(radioButtonItem)
        }
    }

    /**
     * A linear scan that returns the first channel whose out_channel equals the tag, or null when
     * the tag is null or nothing matches.
     */
    private fun findSelectTypeObject(tag: String?): SetMealResponse.ZfOutChannel? {
        var returnData: SetMealResponse.ZfOutChannel? = null
        for (ch in channelListNew) {
            if (tag != null && tag == ch.out_channel) {
                returnData = ch
                break
            }
        }
        return returnData
    }

    private fun initRadioGroupListenerNew() {
    }


    private fun initRadioGroupListener() {
        // The listener is notified only when the checked type actually differs from selectType.
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            val payWayData = group.findViewById<RadioButton>(checkedId).tag as PayWayData
            if (payWayData.type != selectType) {
                selectType = payWayData.type
                mListener?.onSelectedPayWayChanged(selectType)
            }
        }
    }

    fun updateSelectItem() {
        // The loop walks the children by index and returns at the first missing child; with three
        // rows, i reaches 3, getChildAt(3) yields null, and the method returns.
        for (i in 0..radioLl.childCount) {
            val rowView = radioLl.getChildAt(i) ?: return
            val outChannel = rowView.tag as String
            // Only rows whose tag equals the current out_channel get the selected icon; every
            // other row is cleared.
            if (outChannel == selectTypeNew?.out_channel) {
                val selectIconView = rowView.findViewById<ImageView>(R.id.pay_select_iv)
                selectIconView.isSelected = true
            } else {
                val selectIconView = rowView.findViewById<ImageView>(R.id.pay_select_iv)
                selectIconView.isSelected = false
            }
            if (i == radioLl.childCount) {
                break
            }
        }
    }

    fun clearCouponState() {
        mCouponTextView.text = ""
    }

    fun updateCouponCount(count: Int) {
        // For example, a count of 3 shows "3" followed by the zhang and coupon strings, in green;
        // zero or a negative count shows the no-coupon text in grey.
        if (count > 0) {
            mCouponTextView.setTextColor(itemView.resources.getColor(R.color.color_2fad66))
            val zhangStr = itemView.resources.getString(R.string.zhang)
            val couponStr = itemView.resources.getString(R.string.coupon)
            mCouponTextView.text = "$count$zhangStr$couponStr"
        } else {
            mCouponTextView.setTextColor(itemView.resources.getColor(R.color.text_light_gray))
            mCouponTextView.setText(R.string.no_available_coupon)
        }
    }

    fun updateCouponDiscount(amount: Float) {
        mCouponTextView.setTextColor(itemView.resources.getColor(R.color.text_gold))
        // For example, an amount of 5.5 shows "- ¥ 5.50".
        mCouponTextView.text = String.format("- ¥ %.2f", amount)
    }

    fun updateCouponDiscount(amount: Float, payTypeNew: SetMealResponse.ZfOutChannel) {
        mCouponTextView.setTextColor(itemView.resources.getColor(R.color.text_gold))
        // A currency_position of 1 puts the currency before the amount ("- X 5.50"); any other
        // value puts it after ("- 5.50 X").
        if (payTypeNew.currency_position == 1) {
            mCouponTextView.text = String.format("- " + payTypeNew.currency + " %.2f", amount)
        } else {
            mCouponTextView.text = String.format("- %.2f " + payTypeNew.currency, amount)
        }
    }

    override fun onClick(v: View?) {
        // Only the coupon layout registers this holder as its click listener.
        when (v?.id) {
            R.id.btn_coupon -> {
                mListener?.onCouponLayoutClick()
            }
        }
    }

    /**
     * onSelectedPayWayChanged has one overload per flow: the string overload serves the RadioGroup
     * flow, and the ZfOutChannel overload serves the custom-row flow.
     */
    interface PayWayListener {
        fun onSelectedPayWayChanged(payWay: String)

        fun onSelectedPayWayChanged(payWay: SetMealResponse.ZfOutChannel)

        fun onCouponLayoutClick()
    }
}
