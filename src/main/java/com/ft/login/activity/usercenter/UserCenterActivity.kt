/*
 * Builds an account screen as a four-column grid whose rows come from UserCenterAdapter, and sends
 * each tapped row to another screen, a web page or a browser link. initData reads recyclerView,
 * which is a lateinit set in initViews, so initViews must run before it. When the launch intent
 * carries a true FROM_SIGN, an AddTimeDialog opens at once and the adapter refreshes its time when
 * that dialog closes. The activity registers itself as the adapter's click listener and routes
 * each tap by position or by the item's type.
 */
package com.ft.login.activity.usercenter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.activity.FeedbackActivity
import com.ft.login.activity.H5Activity
import com.ft.login.activity.ProxySetActivity
import com.ft.login.activity.SetMealActivity
import com.ft.login.activity.adapter.UserCenterAdapter
import com.ft.login.activity.helper.ConfigsHelper
import com.ft.login.api.ApiProxy
import com.ft.login.base.BaseActivity
import com.ft.login.dialog.AddTimeDialog
import com.ft.login.stat.StatConstant
import com.ft.login.utils.Utils
import com.github.shadowsocks.utils.LogUtils
import com.github.shadowsocks.utils.ToastUtils
import com.dorvanix.vpnconnection.VpnConnectedManager

/**
 * Implements the adapter's click callback; initData registers this instance as the adapter's
 * listener.
 */
class UserCenterActivity: BaseActivity(), UserCenterAdapter.OnClickAtItemListener {

    /**
     * Set in initViews; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Null until initData runs; the span lookup reads it through ?. so it does not fail before
     * then.
     */
    private var adapter: UserCenterAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every row each time the screen returns, so values the adapter reads at bind time
        // show any changes made on the screens opened from here.
        if(recyclerView.adapter != null){
            recyclerView.adapter!!.notifyDataSetChanged()
        }
    }

    override fun initViews() {
        super.initViews()
        setTitleText(getString(R.string.account_title))
        recyclerView = findViewById(R.id.recycler_view)
        val gridLayoutManager = GridLayoutManager(this, 4)
        gridLayoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup(){
            override fun getSpanSize(position: Int): Int {
                // Headers fill the full width of 4 spans and items take 1, so a header at position
                // 0 is followed by rows of four items; any other type, or a null adapter, gets
                // span 0.
                val type = adapter?.getItemViewType(position)
                var size = 0
                if(type == UserCenterAdapter.ITEM_TYPE_HEADER){
                    size = 4
                } else if(type == UserCenterAdapter.ITEM_TYPE_ITEM){
                    size = 1
                }
                return size
            }
        }
        recyclerView.layoutManager = gridLayoutManager
    }

    private fun initData() {
        // False when the extra is absent, for example when the screen is started without launch.
        val fromSign = intent.getBooleanExtra(FROM_SIGN, false)
        adapter = UserCenterAdapter(this, fromSign)
        recyclerView.adapter = adapter
        adapter?.setOnItemClickListener(this)

        // The dialog opens only when the activity was launched with sign set to true.
        if(fromSign){
            showAddTimeDialog()
        }
    }

    private fun showAddTimeDialog() {
        val addTimeDialog = AddTimeDialog(this)
        // The time is refreshed only after the dialog is dismissed, not when it is shown.
        addTimeDialog.setOnDismissListener {
            adapter?.updateTime()
        }
        addTimeDialog.show()
    }

    override fun mOnClick(view: View?) {
        super.mOnClick(view)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_user_center
    }

    /**
     * Null data means a fixed entry, matched by its adapter position; otherwise the match is on
     * data.type. Values that match no branch do nothing.
     */
    override fun onClickAt(position: Int, data: StaticItemData?) {
        if(data == null){
            when (position) {
                UserCenterAdapter.SWITCH_ACCOUNT -> {
                    SwitchAccountActivity.launchSwitch(this)
                }
                UserCenterAdapter.BIND_EMAIL -> {
                    startActivity(Intent(this@UserCenterActivity, BindEmailActivity::class.java))
                }
                UserCenterAdapter.RECHARGE -> {
                    SetMealActivity.launch(this, StatConstant.From.USER_CENTER_RECHARGE)
                }
                UserCenterAdapter.RENEW -> {
                    SetMealActivity.launch(this, StatConstant.From.USER_CENTER_RENEW)
                }
                UserCenterAdapter.MY_COUPON ->{
                    startActivity(Intent(this@UserCenterActivity, MyCouponActivity::class.java))
                }
                UserCenterAdapter.MY_ORDER ->{
                    startActivity(Intent(this@UserCenterActivity, MyOrderActivity::class.java))
                }
            }
        }else {
            when (data.type) {
                UserCenterAdapter.PROXY_SETTING -> {
                    startActivity(Intent(this@UserCenterActivity, ProxySetActivity::class.java))
                }
                UserCenterAdapter.PASSWORD_SETTING -> {
                    startActivity(Intent(this@UserCenterActivity, ResetPasswordActivity::class.java))
                }
                UserCenterAdapter.BIND_INVITE_CODE -> {
                    startActivity(Intent(this@UserCenterActivity, BindInviteCodeActivity::class.java))
                }
                UserCenterAdapter.TO_RATE ->{
                    onClickRate()
                }
                UserCenterAdapter.JOIN_GROUP ->{
                    // The toast is only a warning; the group link still opens even when the VPN is
                    // not running.
                    if(!VpnConnectedManager.getInstance().isRunning){
                        ToastUtils.showShort("加入群组需开启VPN")
                    }
                    onClickJoinGroup()
                }
                UserCenterAdapter.FEEDBACK ->{
                    startActivity(Intent(this@UserCenterActivity, FeedbackActivity::class.java))
                }
                UserCenterAdapter.FAQ ->{
                    onClickCommonProblem(data.title)
                }
                UserCenterAdapter.DOWNLOAD ->{
                    onClickDownload()
                }
                UserCenterAdapter.DOWNLOADANDROID ->{
                    clickDownloadFromPlatform(ConfigsHelper.getDownloadAndroidUrl())
                }
                UserCenterAdapter.DOWNLOADIOS ->{
                    clickDownloadFromPlatform(ConfigsHelper.getDownloadIosUrl())
                }
                UserCenterAdapter.DOWNLOADPC ->{
                    clickDownloadFromPlatform(ConfigsHelper.getDownloadPcUrl())
                }
                UserCenterAdapter.DOWNLOADMAC ->{
                    clickDownloadFromPlatform(ConfigsHelper.getDownloadMacUrl())
                }
                UserCenterAdapter.ABOUT ->{
                    startActivity(Intent(this@UserCenterActivity, AboutActivity::class.java))
                }
                UserCenterAdapter.CONNECT_MANAGER -> {
                    var connectUrl:String = ConfigsHelper.getConnectManagerUrl()
                    LogUtils.loge("联系客服${"==" + connectUrl}")
                    // An empty contact URL is ignored silently, while the download entries show an
                    // invalid_url toast instead.
                    if (connectUrl.isNotEmpty()) {
                        H5Activity.launch(this, getString(R.string.connect_manager), connectUrl)
                    }
                }
            }
        }
    }

    /**
     * Shared by the four platform download entries: a non-empty URL opens in the browser, and an
     * empty one shows invalid_url.
     */
    private fun clickDownloadFromPlatform(downloadUrl:String) {
        if (downloadUrl.isNotEmpty()) {
            Utils.openInBrowser(this, downloadUrl)
        } else {
            ToastUtils.showShort(R.string.invalid_url)
        }
    }

    private fun onClickRate() {
        Utils.openInBrowser(this, ConfigsHelper.getAppGradeUrl())
    }

    private fun onClickJoinGroup() {
        Utils.openInBrowser(this, ApiProxy.getTelegramUrl())
    }

    /**
     * H5Activity receives the row title and the FAQ URL as the "title" and "page" extras.
     */
    private fun onClickCommonProblem(title:String?) {
        val intent = Intent(this, H5Activity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("page", ConfigsHelper.getFAQUrl())
        startActivity(intent)
    }

    /**
     * Uses the same empty-URL check as clickDownloadFromPlatform, but with the general download
     * URL.
     */
    private fun onClickDownload(){
        val downloadUrl:String = ConfigsHelper.getDownloadUrl()
        if (downloadUrl.isNotEmpty()) {
            Utils.openInBrowser(this, downloadUrl)
        } else {
            ToastUtils.showShort(R.string.invalid_url)
        }
    }

    companion object {
        const val FROM_SIGN = "from_sign"
        /**
         * sign defaults to false; passing true makes initData open the add-time dialog.
         */
        fun launch(activity: Activity, sign: Boolean = false) {
            val intent = Intent(activity, UserCenterActivity::class.java)
            intent.putExtra(FROM_SIGN, sign)
            activity.startActivity(intent)
        }
    }

}
