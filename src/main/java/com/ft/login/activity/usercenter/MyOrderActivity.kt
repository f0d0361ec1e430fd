/*
 * Shows the user's orders in tabbed pages and lets them cancel or pay for an order. The list is
 * fetched from ApiProxy.getOrderList when the activity is created and kept in allOrder. sortOrder
 * splits it into an all-orders page plus three pages by state and hands them to MyOrderTabAdapter.
 * A successful cancel marks the local copy with state 5 and splits the list again without fetching
 * it. Paying disables the pressed button, may stop a running VPN connection depending on a config
 * flag, and hands off to PayHelper, whose callbacks re-enable the button.
 */
package com.ft.login.activity.usercenter

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.ft.login.R
import com.ft.login.activity.SetMealActivity
import com.ft.login.activity.adapter.MyOrderTabAdapter
import com.ft.login.activity.helper.ConfigsHelper
import com.ft.login.activity.helper.PayHelper
import com.ft.login.activity.viewholder.OrderItemViewHolder
import com.ft.login.api.ApiProxy
import com.ft.login.base.BaseActivity
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.BaseJsonResponse
import com.ft.login.bean.OrderData
import com.ft.login.dialog.coupon.EmptyType
import com.ft.login.stat.StatConstant
import com.ft.login.view.PromptDialog
import com.github.shadowsocks.utils.ToastUtils
import com.google.android.material.tabs.TabLayout
import com.dorvanix.vpnconnection.VpnConnectedManager

class MyOrderActivity : BaseActivity(), OrderItemViewHolder.OnOrderClickListener, PayHelper.OnPayListener {
    /**
     * The last list received from the server; orderCanceled changes its entries in place, and
     * sortOrder only reads from here.
     */
    private var allOrder: List<OrderData> = mutableListOf()

    private lateinit var viewPager: ViewPager
    private var adapter: MyOrderTabAdapter? = null
    private val payHelper: PayHelper by lazy {
        PayHelper(this, this)
    }
    /**
     * The button pressed in onPayClicked, kept so that onPayFinished or the VPN dialog can
     * re-enable it later.
     */
    private var payingBtn: View? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_my_order
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
    }

    override fun initViews() {
        super.initViews()
        setTitleText(getString(R.string.my_order))
        viewPager = findViewById(R.id.view_pager)
        // The pager neither saves nor restores its own state, so its pages come only from what the
        // adapter receives.
        viewPager.isSaveEnabled = false
        adapter = MyOrderTabAdapter(this, this)
        viewPager.adapter = adapter
        val tabBar = findViewById<TabLayout>(R.id.tab_bar)
        tabBar.setupWithViewPager(viewPager)
    }

    override fun mOnClick(view: View?) {
    }

    private fun initData() {
        getAllOrder()
    }

    private fun getAllOrder() {
        Log.e("hcl", "getCoupon")
        // Every adapter call uses a safe call, so nothing is shown if the adapter has not been
        // created yet.
        adapter?.setState(EmptyType.LOADING)
        ApiProxy.getOrderList(this, object : ApiProxy.RequestListener<BaseDataResponse<List<OrderData>>> {
            override fun onSuccess(resp: BaseDataResponse<List<OrderData>>) {
                // A successful response with null data leaves the adapter unchanged, still in the
                // loading state.
                resp.data?.let {
                    showOrder(it)
                }
            }

            override fun onLoginRequired() {
                adapter?.setData(null)
                SwitchAccountActivity.launchLogin(this@MyOrderActivity)
            }

            override fun onFailed(code: Int, message: String?) {
                adapter?.setData(null)
            }
        })
    }

    fun showOrder(orders: List<OrderData>) {
        allOrder = orders
        sortOrder()
    }

    // One page with all orders, then one page per order state (2, 5, 3)
    private fun sortOrder() {
        val result = mutableListOf<List<OrderData>>()
        // Example: orders with states 2, 3, 2 and 7 give the pages [all four], [both with state
        // 2], [] and [the one with state 3]. The state-7 order appears only on the first page.
        result.add(allOrder)

        val pending = mutableListOf<OrderData>()
        val canceled = mutableListOf<OrderData>()
        val finished = mutableListOf<OrderData>()
        for (order in allOrder) {
            when(order.state) {
                2 -> pending.add(order)
                5 -> canceled.add(order)
                3 -> finished.add(order)
            }
        }
        result.add(pending)
        result.add(canceled)
        result.add(finished)

        adapter?.setData(result)
    }

    override fun onCancelClicked(data: OrderData) {
        PromptDialog.promptVipTipDialog(this, getString(R.string.cancel_order_confirm_tip), getString(R.string.confirm), DialogInterface.OnClickListener { _: DialogInterface?, which: Int ->
            if (which == 1) {
                cancelOrder(data)
            }
        })
    }

    fun cancelOrder(data: OrderData) {
        ApiProxy.cancelOrder(this, data.id, object : ApiProxy.RequestListener<BaseJsonResponse> {
            override fun onSuccess(resp: BaseJsonResponse) {
                // The local list is updated in place instead of being fetched again.
                orderCanceled(data)
                ToastUtils.showShort(R.string.order_canceled)
            }

            override fun onLoginRequired() {
                adapter?.setData(null)
                SwitchAccountActivity.launchLogin(this@MyOrderActivity)
            }

            override fun onFailed(code: Int, message: String?) {
                ToastUtils.showShort(message)
            }

        })
    }

    private fun orderCanceled(order: OrderData) {
        for (o in allOrder) {
            // Orders are matched by id and only the first match changes; if nothing matches, the
            // pages are rebuilt unchanged.
            if (o.id == order.id) {
                o.state = 5
                break
            }
        }
        sortOrder()
    }

    override fun onPayClicked(view: View, data: OrderData) {
        payingBtn = view
        // The button stays disabled until PayHelper reports onPayFinished or the user declines in
        // the dialog, which blocks repeated taps.
        view.isEnabled = false
        ConfigsHelper.getConfig()?.let {
            // With the flag set to 1, the user may pay with the VPN still running. Otherwise the
            // only way to pay while it runs is to stop it first.
            if (it.is_proxy_paid == 1) {
                if (VpnConnectedManager.getInstance().isRunning) {
                    payHelper.showConnectedContinueDialog(this, {
                        pay(data)
                    }, {
                        VpnConnectedManager.getInstance().stop()
                        try {
                            // This waits one second on the current thread after the stop request
                            // and before payment starts.
                            Thread.sleep(1000)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        pay(data)
                    })
                } else {
                    pay(data)
                }
            } else {
                if (VpnConnectedManager.getInstance().isRunning) {
                    payHelper.showConnectedDialog(this, {
                        payingBtn?.isEnabled = true
                    }, {
                        VpnConnectedManager.getInstance().stop()
                        try {
                            Thread.sleep(1000)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        pay(data)
                    })
                } else {
                    pay(data)
                }
            }
        } ?: onPayFinished()
    }

    override fun onBuyMoreClicked() {
        SetMealActivity.launch(this, StatConstant.From.ORDER_LIST)
        finish()
    }

    fun pay(data: OrderData) {
        // The amount is passed as text, and the second and eighth arguments are always empty and
        // null.
        payHelper.pay(data.set_meal_name, "", data.pay_url, data.out_channel, data.pay_type, data.pay_amt.toString(), data.listid, null, data.jump_type)
    }

    override fun onPayFinished() {
        payingBtn?.isEnabled = true
    }

    override fun onCreateOrderSuccess() {
    }

    override fun startIntent(intent: Intent) {
        // Every intent PayHelper starts is tagged with this source. The ACTION_VIEW check records
        // whether the user is leaving for a browser.
        intent.putExtra("from", StatConstant.From.UNFINISHED_ORDER)
        if (Intent.ACTION_VIEW == intent.action) {
            payHelper.jumpToOutBrowser = true
        } else {
            payHelper.jumpToOutBrowser = false
        }
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        if (payHelper.jumpToOutBrowser) {
            // The flag is cleared before the call, so comeBackFormOutBrowser runs only once for
            // each return from the browser.
            payHelper.jumpToOutBrowser = false
            payHelper.comeBackFormOutBrowser()
        }
    }
}
