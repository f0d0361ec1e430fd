/*
 * Provides three coupon pages for a ViewPagerAdapter: unused, used and expired, each backed by its
 * own CouponRecyclerView made once. setData stores each list in the base adapter's page slots,
 * pushes it into the matching view and triggers a refresh. getPageTitle then reads the stored list
 * size into the tab title.
 */
package com.ft.login.activity.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.ft.base.adapter.ViewPagerAdapter
import com.ft.login.R
import com.ft.login.bean.CouponListData
import com.ft.login.dialog.coupon.CouponRecyclerView
import com.ft.login.dialog.coupon.EmptyType

class AllCouponTabAdapter(context: Context) :
    ViewPagerAdapter<List<CouponListData>>(context, mutableListOf()) {

    private val availableListView = CouponRecyclerView(context)
    private val usedListView = CouponRecyclerView(context)
    private val expiredListView = CouponRecyclerView(context)

    /**
     * Positions 0 and 1 map to unused and used. Any other position, not only 2, gets the expired
     * title.
     */
    override fun getPageTitle(position: Int): CharSequence {
        val title = when (position) {
            0 -> context.getString(R.string.not_used)
            1 -> context.getString(R.string.used)
            else -> context.getString(R.string.expired)
        }
        val data = getDataAtPosition(position)
        // The count is appended only when the list is non-null. For example, 3 coupons give
        // "title(3)", an empty list gives "title(0)", and null gives the bare title.
        return "$title${data?.size?.let { "($it)" } ?: ""}"
    }

    override fun getView(
        container: ViewGroup?,
        data: List<CouponListData>?,
        position: Int
    ): View? {
        val listView = when (position) {
            0 -> availableListView
            1 -> usedListView
            else -> expiredListView
        }
        // A null list leaves the view's current content as it is. Otherwise the data is set and
        // reloaded.
        if (data != null) {
            listView.setData(data)
            listView.reloadData()
        }
        return listView
    }

    fun setData(
        availableList: List<CouponListData>?,
        usedList: List<CouponListData>?,
        expiredList: List<CouponListData>?
    ) {
        // The slot indices must match the position mapping in getView and getPageTitle.
        setDataAtPosition(availableList, 0)
        setDataAtPosition(usedList, 1)
        setDataAtPosition(expiredList, 2)

        availableListView.setData(availableList)
        usedListView.setData(usedList)
        expiredListView.setData(expiredList)

        // Refreshes the pages, and with them the tab titles that include the counts.
        notifyDataSetChanged()
    }

    /**
     * Applies one empty/error state to all three lists at once.
     */
    fun setState(state: EmptyType) {
        availableListView.setState(state)
        usedListView.setState(state)
        expiredListView.setState(state)
    }
}
