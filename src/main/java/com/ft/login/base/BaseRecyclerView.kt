/*
 * A FrameLayout that wraps a vertical RecyclerView and an EmptyViewManager placeholder, showing
 * one of them at a time. Subclasses supply the adapter through getAdapter, which is attached only
 * when setAdapter is called, and write rows in setListData. setData sends null to NETWORK_ERROR,
 * an empty list to the type from emptyType(), and a non-empty list to SUCCESS, then passes a
 * mutable copy to setListData.
 */
package com.ft.login.base

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.ft.base.adapter.ViewHolderRecyclerAdapter
import com.ft.login.dialog.coupon.EmptyType
import com.ft.login.dialog.coupon.EmptyViewManager
import com.github.shadowsocks.utils.DensityUtil

/**
 * Description: recyclerView 的包装类
 */
abstract class BaseRecyclerView<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val recyclerView = RecyclerView(context)
    val emptyViewManager: EmptyViewManager


    init {

        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The top padding is 20dp and the bottom 10dp. Because clipToPadding is false, rows scroll
        // through the padding instead of being cut off at its edge.
        recyclerView.setPadding(0, DensityUtil.dp2px(context, 20), 0, DensityUtil.dp2px(context, 10))
        recyclerView.clipToPadding = false
        addView(recyclerView, params)
       (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // The manager gets this layout as its parent and no refresh listener. It starts hidden, so
        // nothing shows until setData or setState runs.
        emptyViewManager = EmptyViewManager(context,this,null)
        emptyViewManager.setVisible(false)
    }

    fun setAdapter() {
        recyclerView.adapter = getAdapter()
    }

    /**
     * 设置数据，如果数为空自动更新空view
     */
    fun setData(data: List<T>?) {
        if (data == null) {
            setState(EmptyType.NETWORK_ERROR)
        } else {
            if (data.isEmpty()) {
                // A subclass that does not override emptyType shows EMPTY_COUPON for an empty
                // list.
                setState(emptyType())
            } else {
                setState(EmptyType.SUCCESS)
                // toMutableList makes a new list, so setListData can change it without touching
                // the caller's list.
                setListData(data.toMutableList())
            }

        }
    }

    /**
     * 数据为空时的空view类型
     */
    open fun emptyType(): EmptyType {
        return EmptyType.EMPTY_COUPON
    }

    /**
     * 修改状态
     */
    fun setState(type: EmptyType) {
        if (type == EmptyType.SUCCESS) {
            // On SUCCESS the manager's type is left as it was; the manager is only hidden.
            emptyViewManager.setVisible(false)
            recyclerView.visibility = View.VISIBLE
        } else {
            emptyViewManager.setType(type)
            emptyViewManager.setVisible(true)
            recyclerView.visibility = View.GONE
        }
    }

    /**
     * 设置数据的方法
     */
    abstract fun setListData(data: MutableList<T>)

    /**
     * 返回列表的adapter
     */
    abstract fun getAdapter(): ViewHolderRecyclerAdapter<T>

    /**刷新list*/
    fun reloadData(){
        // This redraws every row from the data the adapter already holds. It does nothing if
        // setAdapter was never called.
        recyclerView.adapter?.notifyDataSetChanged()
    }
}
