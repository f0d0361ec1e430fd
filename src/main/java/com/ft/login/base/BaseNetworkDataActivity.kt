/*
 * A base activity for screens that load one value of type T and swap between that content and a
 * loading, error or empty placeholder from EmptyViewManager. initViews creates the placeholder
 * over fl_content in LOADING state. Subclasses then pass the result to setData, which sends null
 * to NETWORK_ERROR, an empty list to EMPTY_ORDER, and anything else to SUCCESS before calling
 * setPageData. setState keeps the placeholder and the content from updateViewVisibility mutually
 * exclusive.
 */
package com.ft.login.base

import android.content.Intent
import android.view.View
import android.view.ViewGroup

import com.ft.login.R
import com.ft.login.activity.usercenter.SwitchAccountActivity
import com.ft.login.dialog.coupon.EmptyType
import com.ft.login.dialog.coupon.EmptyViewManager

/**
 * Description: 列表型界面的数据、列表展示、emptyView状态管理
 */
abstract class BaseNetworkDataActivity<T : Any> : BaseActivity(), EmptyViewManager.OnRefreshListener {

    /**
     * 空view 管理
     */
    private lateinit var emptyViewManager: EmptyViewManager


    override fun initViews() {
        super.initViews()
        // setData, setState, isLoading and refreshData all use the lateinit manager, so they throw
        // if called before this runs.
        loadEmptyView()
    }

    protected fun loadEmptyView() {
        emptyViewManager =
            EmptyViewManager(this, findViewById<View>(R.id.fl_content) as ViewGroup, this)
        emptyViewManager.setType(EmptyType.LOADING)
    }

    /**
     * This only hides the content and shows the loading placeholder; it starts no request itself.
     */
    override fun refreshData() {
        updateViewVisibility(View.GONE)
        emptyViewManager.setVisible(true)
        emptyViewManager.setType(EmptyType.LOADING)
    }


    /**
     * Only List values can count as empty. Any other T returns false here, so it goes straight to
     * SUCCESS unless a subclass overrides this.
     */
    open fun isEmpty(data: T): Boolean {
        return if (data is List<*>)
            data.isEmpty()
        else
            false
    }

    open fun setData(data: T?) {
        /**
         * 数据为null ， 空view 为网络错误
         */
        if (data == null) {
            setState(EmptyType.NETWORK_ERROR)
        }
        /**
         * 空view 为 EMPTY_ORDER
         */
        else if (isEmpty(data)) {
            setState(EmptyType.EMPTY_ORDER)
        } else {
            setState(EmptyType.SUCCESS)
            setPageData(data)
        }
    }

    /**
     * 子类实现，设置数据
     */
    abstract fun setPageData(data: T)

    /**
     * 子类实现，设置列表是否显示
     */
    abstract fun updateViewVisibility(visibility: Int)

    /**
     * 是否正在加载数据
     */
    fun isLoading(): Boolean {
        // This stays true until setData or setState moves the type off LOADING.
        return emptyViewManager.getType() == EmptyType.LOADING
    }

    /**
     * 设置状态
     */
    fun setState(type: EmptyType) {
        emptyViewManager.setType(type)
        if (type === EmptyType.SUCCESS) {
            emptyViewManager.setVisible(false)
            updateViewVisibility(View.VISIBLE)
        } else {
            emptyViewManager.setVisible(true)
            updateViewVisibility(View.GONE)
        }
    }

    /**
     * The network-error placeholder is shown before the login screen opens. If that screen returns
     * with request code RESULT_LOGIN, onActivityResult calls refreshData.
     */
    fun onLoginStateError() {
        setData(null)
        SwitchAccountActivity.launchLogin(this)
    }

    override fun mOnClick(v: View) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SwitchAccountActivity.RESULT_LOGIN) {
            refreshData()
        }
    }

}
