/*
 * Lists the devices the account is logged in on. onCreate attaches the adapter and requests the
 * list through ApiProxy. The result, or null on failure, is passed to the inherited setData, and
 * the typed setPageData fills the adapter and redraws. A login-required reply is handed to
 * onLoginStateError, and refreshData repeats the same request.
 */
package com.ft.login.activity.usercenter

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.activity.adapter.LoginDeviceAdapter
import com.ft.login.api.ApiProxy
import com.ft.login.base.BaseNetworkDataActivity
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.LoginDeviceInfoData
import com.github.shadowsocks.utils.ToastUtils

class LoginDeviceActivity : BaseNetworkDataActivity<Any>(){
    /**
     * Built on first use, which is the assignment in initData.
     */
    private val adapter: LoginDeviceAdapter by lazy {
        LoginDeviceAdapter(this)
    }

    private lateinit var recyclerView: RecyclerView

    override fun initViews() {
        super.initViews()
        setTitleText(getString(R.string.login_device))

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    private fun initData() {
        recyclerView.adapter = adapter
        getLoginDevices()
    }

    private fun getLoginDevices() {
        ApiProxy.getLoginDevices(this, object : ApiProxy.RequestListener<BaseDataResponse<List<LoginDeviceInfoData>>> {

            override fun onSuccess(resp: BaseDataResponse<List<LoginDeviceInfoData>>) {
                setData(resp.data)
            }

            override fun onLoginRequired() {
                onLoginStateError()
            }

            // Clears the page data with null before showing the message as a toast.
            override fun onFailed(code: Int, message: String?) {
                setData(null)
                ToastUtils.showShort(message)
            }
        })
    }

    /**
     * Only the List type is checked at runtime because element types are erased. A non-List value
     * throws ClassCastException, while wrong elements fail later.
     */
    override fun setPageData(data: Any) {
        setPageData(data as List<LoginDeviceInfoData>)
    }

    override fun updateViewVisibility(visibility: Int) {
        recyclerView.visibility = visibility
    }

    fun setPageData(data: List<LoginDeviceInfoData>) {
        adapter.setDataList(data)
        // Refreshes every row because the whole list is replaced.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun refreshData() {
        super.refreshData()
        getLoginDevices()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_simple_list
    }

    override fun mOnClick(view: View) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
    }
}
