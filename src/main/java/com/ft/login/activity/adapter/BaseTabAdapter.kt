/*
 * Generic ViewPager adapter base in which each titled page holds one list view of type T fed with
 * data of type H. Subclasses create the views and push data and state into them. initPages must
 * run before getView or setData, because both index listViews directly by position.
 */
package com.ft.login.activity.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.ft.base.adapter.ViewPagerAdapter
import com.ft.login.dialog.coupon.EmptyType

abstract class BaseTabAdapter<T : View, H>(
    context: Context,
    val pageTitle: List<String>,
    private val titleContainNum: Boolean = true
) : ViewPagerAdapter<H>(context, mutableListOf()) {

    fun initPages() {
        for (i in pageTitle.indices) {
            listViews.add(getNewListView(i))
        }
    }
    /**
     * Positions past the cached views get a newly created view that is not stored, so repeated
     * calls return different instances.
     */
    fun getListView(position: Int) =
        if (listViews.size > position) listViews[position] else getNewListView(position)

    private val listViews = mutableListOf<T>()

    abstract fun getNewListView(position: Int): T

    override fun getPageTitle(position: Int): CharSequence {
        // A suffix is added only when the data is a Collection, titleContainNum is true and the
        // collection is not empty. Three items give "Title(3)"; an empty list or non-collection
        // data gives "Title".
        return pageTitle[position] + (getDataAtPosition(position)?.let {
            var countSuffix = ""
            if (it is Collection<*> && titleContainNum) {
                if (it.isNotEmpty()) {
                    countSuffix = "(${it.size})"
                }
            }
            countSuffix
        } ?: "")
    }

    /**
     * Throws if initPages has not created a view for this position.
     */
    override fun getView(container: ViewGroup?, data: H?, position: Int): View? {
        val listView = listViews[position]
        if (data != null) {
            setListViewData(listView, data)
        }
        return listView

    }

    abstract fun setListViewData(listView: T, data: H)

    abstract fun setListViewState(listView: T, state: EmptyType)

    /**
     * A null input is treated as a failed load and shows NETWORK_ERROR on every page.
     */
    fun setData(lists: List<H>?) {
        if (lists == null) {
            setState(EmptyType.NETWORK_ERROR)
            return
        }
        // A list count that differs from the page count is ignored silently, leaving the old data
        // in place.
        if (lists.size != pageTitle.size) return
        for (i in lists.indices) {
            setDataAtPosition(lists[i], i)
            setListViewData(listViews[i], lists[i])
        }
        notifyDataSetChanged()
    }


    /**
     * Does nothing if initPages has not run yet.
     */
    fun setState(state: EmptyType) {
        listViews.forEach {
            setListViewState(it, state)
        }
    }
}
