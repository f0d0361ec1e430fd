/*
 * Shows the membership package screen: a three-column grid of packages, with a banner header, a
 * pay-channel footer and a price footer. It then fills the grid from getSetMeal and picks the
 * default package and pay channel. Picking a package drops the coupon, loads that package's
 * coupons (from couponDialog or the network) and recomputes the price in totalNew. The price is
 * the package's sale_price minus the coupon's amount, each looked up by the selected channel's
 * out_channel. Both pay buttons disable themselves, may stop a running VPN depending on the
 * config's is_proxy_paid, and submit through PayHelper; onPayFinished re-enables them.
 */
package com.ft.login.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.activity.adapter.VipSetAdapter
import com.ft.login.activity.helper.ADManager
import com.ft.login.activity.helper.BannerManager
import com.ft.login.activity.helper.ConfigsHelper
import com.ft.login.activity.helper.OnAdListener
import com.ft.login.activity.helper.PayHelper
import com.ft.login.activity.viewholder.VipSetFooterBottomViewHolder
import com.ft.login.activity.viewholder.VipSetFooterViewHolder
import com.ft.login.activity.viewholder.VipSetHeaderViewHolder
import com.ft.login.api.ApiProxy
import com.ft.login.api.ApiProxy.RequestListener
import com.ft.login.base.BaseActivity
import com.ft.login.base.BaseNetworkDataActivity
import com.ft.login.bean.AdPageData
import com.ft.login.bean.CouponListData
import com.ft.login.bean.CouponResponse
import com.ft.login.bean.SetMealResponse
import com.ft.login.bean.VipSetItemData
import com.ft.login.dialog.BindInviteCodeDialog
import com.ft.login.dialog.coupon.EmptyType
import com.ft.login.dialog.coupon.OnCouponClickListener
import com.ft.login.dialog.coupon.PayCouponDialog
import com.ft.login.stat.StatConstant
import com.ft.login.widget.GridSpaceItemDecoration
import com.github.shadowsocks.utils.DensityUtil
import com.github.shadowsocks.utils.LogUtil
import com.github.shadowsocks.utils.SharedPreferencesUtils
import com.github.shadowsocks.utils.StringUtils
import com.github.shadowsocks.utils.ToastUtils
import com.dorvanix.vpnconnection.VpnConnectedManager

/**
 * One instance receives the callbacks of the adapter, the footer, the coupon dialog, PayHelper and
 * ADManager, so all of them read and write the same selection fields below.
 */
class SetMealActivity : BaseNetworkDataActivity<List<VipSetItemData>>(),
    VipSetAdapter.VipSetListListener,
    VipSetFooterViewHolder.PayWayListener,
    OnCouponClickListener<CouponListData>,
    PayHelper.OnPayListener,
    OnAdListener {

    /**
     * Null until initViews builds it from the header's banner and indicator; every use goes
     * through a safe call.
     */
    private var bannerManager: BannerManager? = null
    /**
     * This activity implements PayHelper.OnPayListener, and its callbacks onPayFinished and
     * onCreateOrderSuccess are below.
     */
    private val payHelper: PayHelper by lazy { PayHelper(this, this) }
    /**
     * A single dialog for the activity's life. It keeps coupon lists per package id (see
     * isMealCouponAvailable and setData) and reports picks to onCouponItemClick.
     */
    private val couponDialog by lazy {
        PayCouponDialog(this).also { it.setListener(this) }
    }
    private lateinit var adapter: VipSetAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var submitBtn: View
    private lateinit var total_tv: TextView
    private lateinit var totalUnitTV: TextView
    private lateinit var coupon_money_tv: TextView
    private lateinit var coupon_tv: TextView
    /**
     * Package that the price and the order use. It is null until getSetMeal returns a default or
     * the user picks one, and refreshData sets it back to null.
     */
    private var selectedSetMeal: VipSetItemData? = null
    private var selectedCoupon: CouponListData? = null
    /**
     * Usable coupon count passed to the adapter; -1 means not known yet and is restored whenever
     * the coupon is cleared.
     */
    private var selectedCount = -1
    /**
     * Set only by the String overload of onSelectedPayWayChanged and read only by total.
     */
    private var payWay: String = ""
    /**
     * The selected channel. Its out_channel keys both the package price and the coupon amount, and
     * onClickPay requires it to be non-null.
     */
    private var payWayNew:SetMealResponse.ZfOutChannel? = null

    override fun setPageData(data: List<VipSetItemData>) {
        adapter.setItems(data)
    }

    /**
     * Registers for showAd callbacks; onDestroy removes the same listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ADManager.addBannerListener(this)
    }


    override fun onDestroy() {
        ADManager.removeBannerListener(this)
        super.onDestroy()
    }

    /**
     * Resets the package, the list and the coupon state before reloading, so ids from the old list
     * do not carry over into the new one.
     */
    override fun refreshData() {
        super.refreshData()
        selectedSetMeal = null
        adapter.clear()
        clearCoupon()
        initData()
    }

    override fun getLayoutId(): Int = R.layout.activity_vip_set

    /**
     * The views and the adapter must be assigned before initData at the end, because its callback
     * writes to the adapter and reads the TextViews.
     */
    override fun initViews() {
        super.initViews()
        setTitleText(getString(R.string.member_package))
        checkBindDialog()
        findViewById<View>(R.id.title_layout).setBackgroundColor(resources.getColor(R.color.transparent))
        total_tv = findViewById(R.id.total_tv)
        totalUnitTV = findViewById(R.id.tv_total_unit)
        coupon_money_tv = findViewById(R.id.coupon_money_tv)
        coupon_tv = findViewById(R.id.coupon_tv)
        submitBtn = findViewById<View>(R.id.paySubmit)
        submitBtn.setOnClickListener(this)

        recyclerView = findViewById(R.id.recycler_view)
        val layoutManager = GridLayoutManager(this, 3)
        // Package cards take one of the 3 columns, while the header and both footers (anything
        // adapter.isItem rejects) span the full row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.isItem(position)) 1 else 3
            }
        }
        recyclerView.layoutManager = layoutManager

        val headerView = LayoutInflater.from(this)
            .inflate(R.layout.item_set_meal_header, recyclerView, false)
        val headerViewHolder = VipSetHeaderViewHolder(headerView)
        bannerManager = BannerManager(headerViewHolder.getBanner(), headerViewHolder.getIndicator(), this)

        val footerView = LayoutInflater.from(this)
            .inflate(R.layout.item_set_meal_footer, recyclerView, false) as ConstraintLayout
        val footerViewHolder = VipSetFooterViewHolder(footerView)
        footerViewHolder.setListener(this)

        val footerBottomView = LayoutInflater.from(this)
            .inflate(R.layout.item_set_meal_footer_bottom, recyclerView, false) as ConstraintLayout
        val footerBottomViewHolder = VipSetFooterBottomViewHolder(footerBottomView)


        adapter = VipSetAdapter(this, headerViewHolder, footerViewHolder,footerBottomViewHolder)
        // Gaps are 9dp between cells and 15dp at the sides, converted to pixels for
        // GridSpaceItemDecoration.
        val horizontalSpacing = DensityUtil.dp2px(this, 9)
        val verticalSpacing = DensityUtil.dp2px(this, 9)
        val sideSpacing = DensityUtil.dp2px(this, 15)
        val itemDecoration =
            GridSpaceItemDecoration(this, 3, horizontalSpacing, verticalSpacing, sideSpacing)
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.adapter = adapter

        initData()
    }

    /**
     * Shows the invite-code bind dialog only when ApiProxy.getEmail() is empty and the preference
     * flag says it was not shown on this page before.
     */
    private fun checkBindDialog() {
        if (ApiProxy.getEmail() == "") {
            if (!SharedPreferencesUtils.getInstance().hasShownBindDialogAtVipSetPage) {
                BindInviteCodeDialog(this).show()
            }

        }
    }

    /**
     * Loads the packages and pay channels. A null data field returns without touching the page,
     * and a failure passes null to setData.
     */
    fun initData() {
        ApiProxy.getSetMeal(this, object : RequestListener<SetMealResponse> {
            override fun onSuccess(resp: SetMealResponse) {
                if (resp.data == null) {
                    return
                }
                val list = resp.data!!
                // Only the first package flagged isDefaultSelected is taken, before setPageData.
                // With none flagged, nothing is selected and totalNew returns early until the user
                // picks a package.
                if (!list.isNullOrEmpty()) {
                    for (i in list.indices) {
                        val data = list[i]
                        if (data.isDefaultSelected) {
                            updateSelectedSet(data)
                            break
                        }
                    }
                }
                setPageData(list)
                statPV()
                // Legacy string channels go to the adapter only when out_channel is non-empty.
                if (!StringUtils.isEmpty(resp.out_channel)) {
                    adapter.setPayType(resp.out_channel, resp.default_out_channel)
                }
                // Picks the first channel with is_default == 1, or else the first in the list. For
                // example, [A(0), B(1)] gives B and [A(0), B(0)] gives A. The choice is written
                // back into resp, so it is non-null at the setPayType call.
                val zfOutChannelList = resp.zf_out_channel
                if (zfOutChannelList != null && zfOutChannelList.size > 0){
                    for (i in zfOutChannelList.indices){
                        val data = zfOutChannelList[i]
                        if (data.is_default==1){
                            resp.default_zf_out_channel = data
                            break
                        }
                    }
                    if (resp.default_zf_out_channel==null){
                        resp.default_zf_out_channel = zfOutChannelList[0]
                    }
                    adapter.setPayType(zfOutChannelList,resp.default_zf_out_channel!!)
                }

            }

            override fun onLoginRequired() {
                onLoginStateError()
            }

            override fun onFailed(code: Int, message: String?) {
                setData(null)
            }
        })
    }

    /**
     * Coupons belong to one package, so the coupon and the count are dropped first. The coupon
     * load for the new id then starts, and totalNew shows the price with no coupon until one is
     * applied.
     */
    fun updateSelectedSet(data: VipSetItemData) {
        selectedCoupon = null
        selectedCount = -1
        selectedSetMeal = data
        updateCoupon(data.id)
        totalNew()
    }

    /**
     * Older price path that uses the package's flat sale_price and the coupon's flat amount rather
     * than per-channel values. It shows the coupon row only when the amount is above 0.
     */
    private fun total() {
        if (selectedSetMeal == null) {
            return
        }
        val couponAmount = selectedCoupon?.amount?.toInt() ?: 0
        total_tv.visibility = View.VISIBLE
        if (payWay == "googlepay") {
            adapter.footerBottom.priceSymbolTv.text = "$"
        } else {
            adapter.footerBottom.priceSymbolTv.text = "¥"
        }
        total_tv.text = StringUtils.fenToYuan(getFinalPrice())

        if (couponAmount > 0) {
            coupon_money_tv.visibility = View.VISIBLE
            coupon_tv.visibility = View.VISIBLE
            coupon_money_tv.text = StringUtils.fenToYuan(couponAmount.toString())
        } else {
            coupon_money_tv.visibility = View.GONE
            coupon_tv.visibility = View.GONE
        }
        adapter.footerBottom.priceSymbolTv.text = "¥"
        adapter.footerBottom.priceValueTv.text = StringUtils.fenToYuan(getFinalPrice())
    }

    /**
     * currency_position 1 puts the currency text before the number and 2 puts it after. Any other
     * value leaves both symbol views as they were. The coupon row is hidden because the coupon is
     * already taken off the shown price.
     */
    private fun totalNew() {
        if (selectedSetMeal == null) {
            return
        }
        val couponAmount = getCouponValue(payWayNew)
        total_tv.visibility = View.VISIBLE
        if (payWayNew?.currency_position == 1) {
            adapter.footerBottom.priceSymbolTv.visibility = View.VISIBLE
            adapter.footerBottom.priceSymbolAfterTv.visibility = View.GONE
            adapter.footerBottom.priceSymbolTv.text = payWayNew?.currency
        }else if (payWayNew?.currency_position == 2){
            adapter.footerBottom.priceSymbolTv.visibility = View.GONE
            adapter.footerBottom.priceSymbolAfterTv.visibility = View.VISIBLE
            adapter.footerBottom.priceSymbolAfterTv.text = payWayNew?.currency
        }
        total_tv.text = StringUtils.fenToYuan(getFinalPriceNew())

        coupon_money_tv.visibility = View.GONE
        coupon_tv.visibility = View.GONE
        adapter.footerBottom.priceValueTv.text =  StringUtils.fenToYuan(getFinalPriceNew())
    }
    /**
     * Both amounts are whole numbers converted by fenToYuan. For example, a sale_price of 3000 for
     * the selected channel and a coupon amount of 500 for the same channel give "2500".
     */
    private fun getFinalPriceNew():String{
        LogUtil.e("hcl","getFinalPriceNew=paywaynew="+payWayNew?.out_channel.toString())
        val mealAmountValue = getAmountValue()
        LogUtil.e("hcl","getFinalPriceNew=mealAmountValue="+mealAmountValue)
        val couponAmountValue = getCouponValue(payWayNew)
        val finalValue = mealAmountValue - couponAmountValue
        LogUtil.e("hcl","getFinalPriceNew=finalValue="+finalValue)
        return finalValue.toString()
    }

    /**
     * Returns the sale_price of the first getSalePriceArray entry whose out_channel equals the
     * selected channel's. It returns 0 when there is no package, no array or no match.
     */
    private fun getAmountValue():Int{
        var result = 0
        selectedSetMeal?.let {
            it.getSalePriceArray()?.let { amountEntityList ->
                for (i in amountEntityList.indices) {
                    val data = amountEntityList[i]
                    if (data.out_channel == payWayNew?.out_channel) {
                        result = data.sale_price
                        break
                    }
                }
            }
        }
        return result
    }
    /**
     * The same lookup over the coupon's amount_array; the parameter shadows the field of the same
     * name. It returns 0 when there is no coupon or no entry for the channel, so the price is not
     * reduced.
     */
    private fun getCouponValue(payWayNew:SetMealResponse.ZfOutChannel?):Int{
        var result = 0
        selectedCoupon?.let {
            it.amount_array?.let { amountEntityList ->
                for (i in amountEntityList.indices) {
                    val data = amountEntityList[i]
                    if (data.out_channel == payWayNew?.out_channel) {
                        result = data.amount
                        break
                    }
                }
            }
        }
        return result
    }

    /**
     * Requires selectedSetMeal to be set, because the !! throws otherwise. A missing coupon counts
     * as 0.
     */
    fun getFinalPrice(): String {
        val salePrice = selectedSetMeal!!.sale_price
        val couponAmount = selectedCoupon?.amount?.toInt() ?: 0
        return (salePrice - couponAmount).toString()
    }

    /**
     * The dialog is put into its loading state first. If it already holds this package's coupons,
     * its default coupon and usable count are applied at once. Otherwise the adapter's coupon
     * display is cleared and the coupons are fetched.
     */
    private fun updateCoupon(mealId: Int) {
        couponDialog.setDataLoading()
        if (couponDialog.isMealCouponAvailable(mealId)) {
            couponDialog.setMealCoupon(mealId)
            updateCoupon(couponDialog.getDefaultCoupon(mealId), couponDialog.getAvailableCount(mealId))
        } else {
            clearCouponState()
            ApiProxy.getCoupon(this, 2, null, mealId, object : RequestListener<CouponResponse> {
                override fun onSuccess(resp: CouponResponse) {
                    val defaultCouponId = resp.default_coupon_id
                    // Another package chosen meanwhile keeps its own coupons.
                    if (selectedSetMeal?.id != mealId) {
                        return
                    }
                    // With no data, the dialog shows the error state.
                    if (resp.data == null) {
                        couponDialog.setNetworkError()
                        return
                    }
                    val list = resp.data!!
                    val usableList = mutableListOf<CouponListData>()
                    val unusableList = mutableListOf<CouponListData>()

                    // Only entries with usable == 1 count as usable. The one whose id equals
                    // default_coupon_id is marked selected and becomes selectedCoupon. If none
                    // matches, selectedCoupon stays as the caller left it.
                    for (i in list.indices) {
                        val data: CouponListData = list[i]
                        if (data.usable == 1) {
                            if (data.id == defaultCouponId) {
                                data.selected = true
                                selectedCoupon = data
                            }
                            usableList.add(data)
                        } else {
                            unusableList.add(data)
                        }
                    }
                    couponDialog.setData(mealId, usableList, unusableList)
                    // Pushes the coupon and the usable count to the adapter and recomputes the
                    // price through totalNew.
                    updateCoupon(selectedCoupon, usableList.size)
                    setState(EmptyType.SUCCESS)
                }

                override fun onLoginRequired() {
                    onLoginStateError()
                }

                override fun onFailed(code: Int, message: String?) {
                    couponDialog.setNetworkError()
                    // Code -3 shows a fixed string resource, and any other code shows the server
                    // message. The NETWORK_ERROR state is set only while the loading state is
                    // still active.
                    if (code == -3) {
                        ToastUtils.showShort(R.string.coupon_request_failed)
                    } else {
                        ToastUtils.showShort(message)
                    }
                    if (isLoading()) {
                        setState(EmptyType.NETWORK_ERROR)
                    }
                }
            })
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Clears only the adapter's coupon display; clearCoupon is the method that resets the dialog
     * and the fields.
     */
    private fun clearCouponState() {
        adapter.clearCoupon()
    }

    public override fun mOnClick(v: View) {
        if (v.id == R.id.paySubmit) {
            // Disabled so a second tap cannot start another order while the dialog or order is
            // pending; the cancel path here and onPayFinished re-enable it.
            submitBtn.isEnabled = false
            LogUtil.e("hcl","config.is_paid_by_proxy==="+ ConfigsHelper.getConfig()?.is_proxy_paid)
            // A missing config re-enables the button through onPayFinished. With is_proxy_paid ==
            // 1, a running VPN may be kept or stopped before paying. Otherwise it must be stopped,
            // or the cancel path restores the button.
            ConfigsHelper.getConfig()?.let { config ->
                if (config.is_proxy_paid==1){
                    if (VpnConnectedManager.getInstance().isRunning){
                        payHelper.showConnectedContinueDialog(this,{
                            //continue
                            onClickPay()
                        },{
                            //disconnected then continue
                            VpnConnectedManager.getInstance().stop()
                            try {
                                Thread.sleep(1000)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            onClickPay()
                        })
                    }else{
                        onClickPay()
                    }
                }else{
                    if (VpnConnectedManager.getInstance().isRunning){
                        payHelper.showConnectedDialog(this,{
                            //cancel
                            submitBtn.isEnabled = true
                        },{
                            //disconnected then continue
                            VpnConnectedManager.getInstance().stop()
                            try {
                                Thread.sleep(1000)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            onClickPay()
                        })
                    }else{
                        onClickPay()
                    }
                }
            } ?: onPayFinished()

        }
    }
    /**
     * isProxyPaid is 1 only if the VPN is still running at submit time. With no package selected,
     * the buttons are re-enabled and no order is sent.
     */
    public fun onClickPay(){
        if (selectedSetMeal!=null){
            LogUtil.e("hcl","onclickPay=="+VpnConnectedManager.getInstance().isRunning)
            val isProxyPaid = if (VpnConnectedManager.getInstance().isRunning) 1 else 0
            LogUtil.e("hcl","isProxyPaid=="+isProxyPaid)
            payHelper.submitOrder(selectedSetMeal!!, selectedCoupon, payWayNew!!,isProxyPaid)
        } else {
            onPayFinished()
        }
    }
    override fun onSelectedItemChanged(data: VipSetItemData) {
        updateSelectedSet(data)
    }

    /**
     * Same flow as the paySubmit click, but for the footer's payButtonLl. The cancel path
     * re-enables only that view, while onPayFinished re-enables both.
     */
    override fun clickPayButton() {
        adapter.footerBottom.payButtonLl.isEnabled = false
        LogUtil.e("hcl","config.is_paid_by_proxy==="+ ConfigsHelper.getConfig()?.is_proxy_paid)
        ConfigsHelper.getConfig()?.let { config ->
            if (config.is_proxy_paid==1){
                if (VpnConnectedManager.getInstance().isRunning){
                    payHelper.showConnectedContinueDialog(this,{
                        //continue
                        onClickPay()
                    },{
                        //disconnected then continue
                        VpnConnectedManager.getInstance().stop()
                        try {
                            Thread.sleep(1000)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        onClickPay()
                    })
                }else{
                    onClickPay()
                }
            }else{
                if (VpnConnectedManager.getInstance().isRunning){
                    payHelper.showConnectedDialog(this,{
                        //cancel
                        adapter.footerBottom.payButtonLl.isEnabled = true
                    },{
                        //disconnected then continue
                        VpnConnectedManager.getInstance().stop()
                        try {
                            Thread.sleep(1000)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        onClickPay()
                    })
                }else{
                    onClickPay()
                }
            }
        } ?: onPayFinished()
    }

    override fun onCouponLayoutClick() {
        couponDialog.show()
    }

    /**
     * Updates only payWay and the adapter; the shown price is not recomputed here.
     */
    override fun onSelectedPayWayChanged(payWay: String) {
        this.payWay = payWay
        adapter.setPayType(payWay)
    }

    /**
     * payWayNew must be set before totalNew because both lookups read it. updateCoupon then sends
     * the coupon to the adapter again, since its value depends on the channel.
     */
    override fun onSelectedPayWayChanged(payWay: SetMealResponse.ZfOutChannel) {
        this.payWayNew = payWay
        totalNew()
        adapter.setPayType(payWay)
        updateCoupon(selectedCoupon, selectedCount)
    }

    override fun onCouponItemClick(data: CouponListData?, position: Int, count: Int) {
        updateCoupon(data, count)
    }

    /**
     * Every coupon change goes through here: the cached path, the fetched path, a pick in the
     * dialog and a channel change.
     */
    fun updateCoupon(data: CouponListData?, count: Int) {
        selectedCoupon = data
        selectedCount = count
        adapter.updateCoupon(data, count)
        totalNew()
    }

    /**
     * Also called directly when the config is missing or no package is selected, so both buttons
     * are enabled again.
     */
    override fun onPayFinished() {
        adapter.footerBottom.payButtonLl.isEnabled = true
        submitBtn.isEnabled = true
    }

    /**
     * Clears the dialog and the selection, then requests the current package's coupons again.
     */
    override fun onCreateOrderSuccess() {
        clearCoupon()
        if (selectedSetMeal != null) {
            updateCoupon(selectedSetMeal!!.id)
        }
    }

    fun clearCoupon() {
        couponDialog.clear()
        selectedCoupon = null
        selectedCount = -1
    }

    /**
     * Tags every intent started from here with from = VIP_SET. ACTION_VIEW sets jumpToOutBrowser
     * so that onResume calls comeBackFormOutBrowser on return.
     */
    override fun startIntent(intent: Intent) {
        intent.putExtra("from", StatConstant.From.VIP_SET)
        if (Intent.ACTION_VIEW == intent.action) {
            payHelper.jumpToOutBrowser = true
        } else {
            payHelper.jumpToOutBrowser = false
        }
        startActivity(intent)
    }

    /**
     * pay_info_layout is hidden whatever visibility is passed, and only the list follows the
     * argument.
     */
    public override fun updateViewVisibility(visibility: Int) {
        recyclerView.visibility = visibility
        val payInfoLayout = findViewById<FrameLayout>(R.id.pay_info_layout)
        payInfoLayout.visibility = View.GONE
    }

    /**
     * Only type 4 fills the header banner and turns on auto-loop; other types are ignored.
     */
    override fun showAd(type: Int, adList: List<AdPageData>) {
        when (type) {
            4 -> {
                setBanner(adList)
                bannerManager?.mBanner?.isAutoLoop(true)
            }
        }
    }

    fun setBanner(adList: List<AdPageData>) {
        bannerManager?.setBannerData(adList)
        adapter.header?.showBanner(false)
    }

    /**
     * The flag is cleared before the call, so a later onResume does not repeat
     * comeBackFormOutBrowser.
     */
    override fun onResume() {
        super.onResume()
        if (payHelper.jumpToOutBrowser) {
            payHelper.jumpToOutBrowser = false
            payHelper.comeBackFormOutBrowser()
        }
    }

    companion object {

        const val TAG = "VipSetActivity"

        /**
         * Puts the caller's from code on the intent; startIntent above overwrites it with VIP_SET
         * only for intents started from this screen.
         */
        fun launch(activity: BaseActivity, from: Int) {
            val intent = Intent(activity, SetMealActivity::class.java)
            intent.putExtra("from", from)
            activity.startActivity(intent)
        }
    }

    override fun getPageId(): Int = 102
}
