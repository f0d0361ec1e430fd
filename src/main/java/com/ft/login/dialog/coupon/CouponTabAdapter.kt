/*
 * Two-page pager adapter: page 0 holds usable coupons in a selectable list and page 1 unusable
 * ones in a plain list. Both list views are built once and getView returns them again. setData
 * stores each list per page for the titles and also pushes it into its view; setState goes to both
 * views, the listener only to page 0.
 */
package com.ft.login.dialog.coupon

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.ft.base.adapter.ViewPagerAdapter
import com.ft.login.bean.CouponListData

class CouponTabAdapter(context: Context) : ViewPagerAdapter<List<CouponListData>>(context, mutableListOf() ) {

    private val availableListView = CouponRecyclerView(context, true)
    private val  invalidedListView = CouponRecyclerView(context, false)

    override fun getPageTitle(position: Int): CharSequence {
        val title = if (position == 0) "可用优惠券" else "不可用优惠券"
        val size = getDataAtPosition(position)?.size
        // A page with data gets its count appended, e.g. three items give 可用优惠券(3); null data
        // gives the bare title.
        return title + (if (size == null) "" else "($size)")
    }

    fun setListener(listener: OnCouponClickListener<CouponListData>) {
        availableListView.setListener(listener)
    }

    override fun getView(container: ViewGroup, t: List<CouponListData>?, position: Int): View {
        val listView = if (position == 0) availableListView else invalidedListView
        t?.let {
            listView.setData(it)
            listView.reloadData()
        }
        return listView
    }

    fun setData(availableList: List<CouponListData>?, invalidList: List<CouponListData>?) {
        setDataAtPosition(availableList, 0)
        setDataAtPosition(invalidList, 1)
        availableListView.setData(availableList)
        invalidedListView.setData(invalidList)
        notifyDataSetChanged()
    }

    fun setState(state: EmptyType) {
        availableListView.setState(state)
        invalidedListView.setState(state)
    }

}
