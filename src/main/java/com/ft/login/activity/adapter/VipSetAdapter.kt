/*
 * Drives a RecyclerView of VIP plan rows framed by a supplied header at position 0, a footer
 * showing pay channels and coupon state, and a bottom footer holding the pay button. Callers pick
 * the pay channel through one of the setPayType overloads, which stores the channel code every
 * plan row is bound with; rows are left unbound while that code is empty. Taps on rows move a
 * single selection, tracked by adapter position, and report it through VipSetListListener along
 * with pay-button clicks. Coupon updates work out a discount for the current channel and hand it
 * to the footer.
 */
package com.ft.login.activity.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.activity.viewholder.VipSetFooterBottomViewHolder
import com.ft.login.activity.viewholder.VipSetFooterViewHolder
import com.ft.login.activity.viewholder.VipSetHeaderViewHolder
import com.ft.login.activity.viewholder.VipSetItemViewHolder
import com.ft.login.bean.CouponListData
import com.ft.login.bean.SetMealResponse
import com.ft.login.bean.VipSetItemData

/**
 * Buy Vip Set list adapter.
 */
class VipSetAdapter(val onItemClickListener: VipSetListListener?, val header: VipSetHeaderViewHolder, val footer: VipSetFooterViewHolder) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val ITEM_TYPE_HEADER = 0
        private const val ITEM_TYPE_ITEM = 1
        private const val ITEM_TYPE_FOOTER = 2
        private const val ITEM_TYPE_FOOTER_BOTTOM = 3
    }

    /**
     * The row at adapter position p reads itemList[p - 1], because the header occupies position 0.
     */
    private var itemList: MutableList<VipSetItemData> = arrayListOf()
    /**
     * Holds an adapter position, not a list index; null until a default-selected row is bound or a
     * row is tapped.
     */
    private var selectedIndex: Int? = null
    private var payType: String = ""
    /**
     * Must be assigned before the list is shown, since onCreateViewHolder returns it for position
     * itemList.size + 2 and only the four-argument constructor sets it.
     */
    lateinit var footerBottom: VipSetFooterBottomViewHolder
    /**
     * Read by updateCoupon and by the single-channel setPayType, so the list-taking setPayType has
     * to run before either of them.
     */
    private lateinit var payTypeNew: SetMealResponse.ZfOutChannel

    constructor(onItemClickListener: VipSetListListener?, header: VipSetHeaderViewHolder, footer: VipSetFooterViewHolder, footerBottom: VipSetFooterBottomViewHolder) : this(onItemClickListener, header, footer) {
        this.footerBottom = footerBottom
    }

    fun setPayType(type: String) {
        if (this.payType == type) return
        this.payType = type
        // Refreshes positions 1 to itemList.size, which are exactly the plan rows; with 3 plans,
        // positions 1 to 3 rebind and the header and footers stay as they are.
        notifyItemRangeChanged(1, itemList.size)
    }

    fun setPayType(type: SetMealResponse.ZfOutChannel) {
        if (payTypeNew == type) return
        this.payTypeNew = type
        this.payType = type.out_channel
        notifyItemRangeChanged(1, itemList.size)
    }

    fun setItems(data: List<VipSetItemData>) {
        itemList.clear()
        itemList.addAll(data)
        notifyDataSetChanged()
    }

    fun setPayType(allType: String, defaultType: String) {
        payType = defaultType
        // Unlike the single-argument overloads, this one refreshes no rows and only passes the
        // channel list to the footer.
        footer.updatePayWay(allType, defaultType)
    }

    fun setPayType(allType: List<SetMealResponse.ZfOutChannel>, defaultType: SetMealResponse.ZfOutChannel) {
        payTypeNew = defaultType
        payType = defaultType.out_channel
        footer.updatePayWay(allType, defaultType)
    }

    fun updateCoupon(data: CouponListData?, count: Int) {
        if (null != data) {
            val amountValue = getAmountValue(data, payTypeNew)
            footer.updateCouponDiscount(amountValue, payTypeNew)
        } else {
            footer.updateCouponCount(count)
        }
    }

    fun clearCoupon() {
        footer.clearCouponState()
    }

    /**
     * Returns the amount of the first entry whose channel matches, divided by 100, so an amount of
     * 1990 gives 19.9; it returns 0 when the array is null or nothing matches.
     */
    private fun getAmountValue(data: CouponListData?, payType: SetMealResponse.ZfOutChannel): Float {
        var amount = 0f
        data?.amount_array?.let {
            // the first entry matching the pay channel wins
            for (value in it) {
                if (value.out_channel.equals(payType.out_channel)) {
                    amount = value.amount.toFloat()
                    break
                }
            }
        }
        return amount / 100
    }

    /**
     * With 2 plans, position 0 is the header, 1 and 2 are plans, 3 is the footer and 4 is the
     * bottom footer.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) return ITEM_TYPE_HEADER
        if (position == itemList.size + 1) return ITEM_TYPE_FOOTER
        if (position == itemList.size + 2) return ITEM_TYPE_FOOTER_BOTTOM//footer at the bottom
        return ITEM_TYPE_ITEM
    }

    /**
     * 判断当前是否为Item位置
     */
    fun isItem(position: Int): Boolean {
        return getItemViewType(position) == ITEM_TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            // The header and both footers are single instances passed in and returned as they are,
            // never inflated here.
            ITEM_TYPE_HEADER -> return header
            ITEM_TYPE_FOOTER -> return footer
            ITEM_TYPE_FOOTER_BOTTOM -> return footerBottom
            else -> {
                val setMealView = getView(R.layout.item_setmeal, parent)
                return VipSetItemViewHolder(setMealView)
            }
        }

    }

    private fun getView(viewId: Int, parent: ViewGroup): View {
        return LayoutInflater.from(parent.context).inflate(viewId, parent, false)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM_TYPE_ITEM) {
            if (payType.isNotEmpty()) {
                (holder as VipSetItemViewHolder).let {
                    val data = itemList[position - 1]
                    it.setData(payType, data)
                    // A default-selected row claims the selection only while nothing is selected,
                    // so it cannot override a tap or an earlier default.
                    if (data.isDefaultSelected && selectedIndex == null) {
                        selectedIndex = position
                    }
                    it.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Clears the previous row's flag and redraws it before marking the
                            // tapped row, keeping at most one plan selected.
                            selectedIndex?.let {
                                (itemList[it - 1]).selected = false
                                notifyItemChanged(it)
                            }
                            selectedIndex = position
                            itemList[selectedIndex!! - 1].selected = true
                            onItemClickListener?.onSelectedItemChanged(itemList[selectedIndex!! - 1])
                            notifyItemChanged(position)
                        }
                    })
                }
            }
        } else if (getItemViewType(position) == ITEM_TYPE_FOOTER_BOTTOM) {
            (holder as VipSetFooterBottomViewHolder).let {
                it.setOnPayButtonClickListener(object : VipSetFooterBottomViewHolder.PayButtonClickListener {
                    override fun clickPayButton() {
                        onItemClickListener?.clickPayButton()
                    }
                })
            }
        }
    }

    override fun getItemCount(): Int {
        // Adds the three fixed rows: header, footer and bottom footer.
        return itemList.size + 3
    }

    fun clear() {
        selectedIndex = null
        payType = ""
        // Swaps in a new empty list and clears the pay code, so plan rows stay unbound until a pay
        // type is set again.
        itemList = arrayListOf()
        clearCoupon()
        notifyDataSetChanged()
    }

    /**
     * VIP套餐列表的选中与支付按钮点击监听
     */
    interface VipSetListListener {


        /**
         * Called after the tapped plan's selected flag has been set to true.
         */
        fun onSelectedItemChanged(data: VipSetItemData)
        fun clickPayButton()
    }
}
