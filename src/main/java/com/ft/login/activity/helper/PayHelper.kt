/*
 * Drives a membership purchase from order submission to the final result dialog. submitOrder works
 * out a price for the chosen channel. It then either hands Google Play purchases to
 * GooglePayHelper, which receives this object as its PayResultListener, or creates a server order
 * whose response pay() routes to a QR page, an in-app web page, an external browser or a cashier
 * page. Results arrive through onAppPayResult or through a 5-second polling timer that queries the
 * order by the stored listId and payWayNew. Outcomes are shown by showResultsDialog, which records
 * resultsDialogType for ResultsDialogClickListener, and endOrderCreate hides the progress dialog
 * and tells OnPayListener the flow is over.
 */
package com.ft.login.activity.helper

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ft.login.R
import com.ft.login.activity.CashierPayActivity
import com.ft.login.activity.CodeActivity
import com.ft.login.activity.H5PayActivity
import com.ft.login.activity.usercenter.SwitchAccountActivity
import com.ft.login.api.ApiProxy
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.CouponListData
import com.ft.login.bean.CreateOrderResponse
import com.ft.login.bean.PayOrderData
import com.ft.login.bean.PayOrderResult
import com.ft.login.bean.PayWayData
import com.ft.login.bean.SetMealResponse
import com.ft.login.bean.VipSetItemData
import com.ft.login.stat.PayStatData
import com.ft.login.stat.Stat
import com.ft.login.view.PromptDialog
import com.github.shadowsocks.utils.LogUtil
import com.github.shadowsocks.utils.StringUtils
import com.github.shadowsocks.utils.ToastUtils
import com.google.gson.Gson
import com.dorvanix.vpnconnection.VpnConnectedManager
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.timer

class PayHelper(
    val activity: Activity,
    val listener: OnPayListener
) : PayResultListener {

    private val TAG = "PayHelper"
    /**
     * Created only on the first Google Play submission or purchase, and it receives this helper as
     * its PayResultListener.
     */
    private val googleHelper by lazy { GooglePayHelper(activity, this) }
    /**
     * Channel object for the current order, set by the ZfOutChannel createOrder or rebuilt in pay;
     * the polling timer does nothing while it is null.
     */
    private var payWayNew: SetMealResponse.ZfOutChannel? = null
    /**
     * Progress dialog kept up while an order is created and routed; it is shown only when not
     * already showing and is hidden through endOrderCreate.
     */
    private val payDia by lazy {
        Dialog(activity, R.style.edit_AlertDialog_style).apply {
            PromptDialog.startDialog(
                activity,
                this,
                false,
                activity.getString(R.string.processing),
                false
            )
        }
    }
    /**
     * Result code of the last results dialog, -1 before any; ResultsDialogClickListener reads it
     * to decide whether to leave for the main screen.
     */
    internal var resultsDialogType = -1
    /**
     * Built once by createResultsDialog with this helper and then reused, so each
     * showResultsDialog call rewrites its icon and text.
     */
    internal val resultsDialog by lazy {
        createResultsDialog(
            this
        )
    }

    var timerTask: TimerTask? = null
    /**
     * Timer from startTimer; null whenever no polling runs.
     */
    var mTimer: Timer? = null
    /**
     * Spinner shown while a user-confirmed payment is queried; created lazily by getStartDialog.
     */
    private var startDialog: Dialog? = null
    var jumpToOutBrowser = false
    /**
     * Lazily built prompt whose text is querystr followed by the payment service mail string; the
     * cancel button stops polling and closes it, and the other button restarts polling.
     */
    private val queryDialog: Dialog by lazy {
        PromptDialog.prompQueryDialog(activity, activity.getString(R.string.querystr) + ConfigsHelper.getPayServiceMailString(), activity.getString(R.string.cancel),
            View.OnClickListener {
                cancelTimer()
                dismissQueryDialog()
            }, activity.getString(R.string.complete_payment),
            View.OnClickListener {
                cancelTimer()
                dismissQueryDialog()
                // Shows the spinner, waits 500 ms on the UI thread, then restarts polling; the
                // first query fires at once, and any successful response dismisses the spinner.
                getStartDialog().show()
                LogUtil.e("hcl", "点击了完成支付")
                try {
                    Thread.sleep(500)
                    startTimer()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
    }

    // product_id holds comma-separated ids; the second one applies when a coupon is selected
    private fun getProductId(productId: String, selectedCouponId: Int?): String {
        var product_id = productId
        if (!StringUtils.isEmpty(product_id)) {
            val product_ids = product_id.split(",").toTypedArray()
            if (product_ids.size > 0) {
                // With "p1,p2" a coupon gives "p2" and no coupon gives "p1"; with "p1" and a
                // coupon, index 1 is out of range, so the input is returned unchanged.
                val index = if (selectedCouponId == null) 0 else 1
                if (index < product_ids.size) {
                    product_id = product_ids[index]
                }
            }
        }
        return product_id
    }

    /**
     * String-channel entry point. An empty payWay returns without endOrderCreate, so OnPayListener
     * is not told that the flow ended.
     */
    fun submitOrder(
        data: VipSetItemData,
        coupon: CouponListData?,
        payWay: String,
        isProxyPaid: Int
    ) {
        if (payWay.isEmpty()) {
            return
        }
        // Google Play needs a product id; without one, the toast and endOrderCreate close the flow
        // before any order exists.
        if (payWay == "googlepay" && getProductId(data.product_id, coupon?.id)
                .isEmpty()
        ) {
            ToastUtils.showShort(R.string.error_getting_product_information)
            endOrderCreate()
            return
        }
        // This path prices by sale_price minus the coupon amount, whatever the channel.
        val price = getFinalPrice(data, coupon)
        if (payWay == "googlepay") {
            googleHelper.checkGooglePayConnection(data, payWay, price, coupon?.id, isProxyPaid)
        } else {
            this.createOrder(data, payWay, price, coupon?.id, isProxyPaid)
        }
    }

    /**
     * Same flow for a ZfOutChannel, with prices looked up per channel by getFinalPriceNew.
     */
    fun submitOrder(
        data: VipSetItemData,
        coupon: CouponListData?,
        payWayNew: SetMealResponse.ZfOutChannel,
        isProxyPaid: Int
    ) {
        if (payWayNew.out_channel.isEmpty()) {
            return
        }
        if (payWayNew.out_channel == "googlepay" && getProductId(data.product_id, coupon?.id)
                .isEmpty()
        ) {
            ToastUtils.showShort(R.string.error_getting_product_information)
            endOrderCreate()
            return
        }
        val price = getFinalPriceNew(data, coupon, payWayNew)
        if (payWayNew.out_channel == "googlepay") {
            googleHelper.checkGooglePayConnection(data, payWayNew.out_channel, price, coupon?.id, isProxyPaid)
        } else {
            this.createOrder(data, payWayNew, price, coupon?.id, isProxyPaid)
        }
    }


    /**
     * Shows a prompt about breaking the VPN connection: which 0 invokes cancel, 1 stops
     * VpnConnectedManager before invoking confirm, and other values do nothing.
     */
    fun showConnectedDialog(context: Context, cancel:()->Unit,confirm: () -> Unit){

        val message = context.getString(R.string.connect_broken_for_get_pay_experience)
        PromptDialog.promptTipDialog(
            context,
            false,
            message,
            R.string.cancel,
            R.string.connect_broken,
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    0 -> {
                        cancel.invoke()
                    }
                    1 -> {
                        VpnConnectedManager.getInstance().stop()
                        confirm.invoke()
                    }
                }
            })
    }

    /**
     * Behaves like showConnectedDialog; only the first button is labelled with continue1.
     */
    fun showConnectedContinueDialog(context: Context, cancel:()->Unit,confirm: () -> Unit){

        val message = context.getString(R.string.connect_broken_for_get_pay_experience)
        PromptDialog.promptTipDialog(
            context,
            false,
            message,
            R.string.continue1,
            R.string.connect_broken,
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    0 -> {
                        cancel.invoke()
                    }
                    1 -> {
                        VpnConnectedManager.getInstance().stop()
                        confirm.invoke()
                    }
                }
            })
    }

    /**
     * Server order id from the latest created order; getOrder and the polling timer query it, and
     * an empty value makes them return without a request.
     */
    internal var listId = ""
    /**
     * Parses a JSON result into PayOrderResult and picks the next step by its state, ignoring
     * case; a null or empty result does nothing.
     */
    fun onAppPayResult(result: String?,payWay: String) {
        if (!StringUtils.isEmpty(result)) {
            try {
                Log.e(TAG, "result--》$result")
                val resultbean = Gson().fromJson(result, PayOrderResult::class.java)
                if (resultbean == null) {
                    return
                }
                // success and query are not shown directly; getOrder first asks the server for the
                // order state, and cancel shows type 2.
                when (resultbean.state.toLowerCase()) {
                    "success", "query" -> {
                        getOrder(listId,payWay)
                    }
                    "cancel" -> {
                        showResultsDialog(2,"",payWay)
                    }
                    else -> {
                        // Only this exact errorDetail counts as WeChat missing: the market page
                        // for WeChat is opened, a failure to open it is ignored, and the dialog
                        // type is 4.
                        if (payWay == "wxpay" && !StringUtils.isEmpty(resultbean.errorDetail) && resultbean.errorDetail == "You did not install the WeChat") {
                            try {
                                ToastUtils.showShort(activity.getString(R.string.install_wx))
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse("market://details?id=com.tencent.mm")
                                activity.startActivity(intent)
                            } catch (e: Exception) {

                            }
                            //微信支付-没有安装微信
                            showResultsDialog(4,"",payWay)
                        } else {
                            showResultsDialog(1,"",payWay)
                        }
                    }
                }
            } catch (e: Exception) {
                // A parse error, or a null state that makes toLowerCase throw, ends here as
                // failure type 1.
                showResultsDialog(1,"",payWay)
                Log.e(TAG, "Exception-->$e")
            }

        }

    }

    /**
     * Same handling for a ZfOutChannel, whose out_channel takes the place of payWay.
     */
    fun onAppPayResult(result: String?,payWayNew: SetMealResponse.ZfOutChannel) {
        if (!StringUtils.isEmpty(result)) {
            try {
                Log.e(TAG, "result--》$result")
                val resultbean = Gson().fromJson(result, PayOrderResult::class.java)
                if (resultbean == null) {
                    return
                }
                when (resultbean.state.toLowerCase()) {
                    "success", "query" -> {
                        getOrder(listId,payWayNew)
                    }
                    "cancel" -> {
                        showResultsDialog(2,"",payWayNew)
                    }
                    else -> {
                        if (payWayNew.out_channel == "wxpay" && !StringUtils.isEmpty(resultbean.errorDetail) && resultbean.errorDetail == "You did not install the WeChat") {
                            try {
                                ToastUtils.showShort(activity.getString(R.string.install_wx))
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse("market://details?id=com.tencent.mm")
                                activity.startActivity(intent)
                            } catch (e: Exception) {

                            }
                            //微信支付-没有安装微信
                            showResultsDialog(4,"",payWayNew)
                        } else {
                            showResultsDialog(1,"",payWayNew)
                        }
                    }
                }
            } catch (e: Exception) {
                showResultsDialog(1,"",payWayNew)
                Log.e(TAG, "Exception-->$e")
            }

        }

    }

    /**
     * Maps the server state to a dialog type: 1 and 4 give 1, 2 gives 3, 3 gives 0; any other
     * state or null data shows nothing. A failed request shows type 3.
     */
    private fun getOrder(listid: String,payWay: String) {
        if (TextUtils.isEmpty(listid)) return
        ApiProxy.getOrder(
            activity,
            listid,
            object : ApiProxy.RequestListener<BaseDataResponse<PayOrderData>> {
                override fun onSuccess(response: BaseDataResponse<PayOrderData>) {
                    val data = response.data
                    if (data != null) {
                        when (data.state) {
                            1 -> {
                                showResultsDialog(1,"",payWay)
                            }
                            2 -> {
                                showResultsDialog(3,"",payWay)
                            }
                            3 -> {
                                showResultsDialog(0,"",payWay)
                            }
                            4 -> {
                                showResultsDialog(1,"",payWay)
                            }
                        }
                    }
                }

                // Login expiry sends the user to log in without showing a result.
                override fun onLoginRequired() {
                    SwitchAccountActivity.launchLogin(activity)
                }

                override fun onFailed(code: Int, message: String?) {
                    showResultsDialog(3,"",payWay)
                }

            })
    }

    /**
     * Same mapping as the String version, with the channel's own icon in the dialog.
     */
    private fun getOrder(listid: String,payWayNew: SetMealResponse.ZfOutChannel) {
        if (TextUtils.isEmpty(listid)) return
        ApiProxy.getOrder(
            activity,
            listid,
            object : ApiProxy.RequestListener<BaseDataResponse<PayOrderData>> {
                override fun onSuccess(response: BaseDataResponse<PayOrderData>) {
                    val data = response.data
                    if (data != null) {
                        when (data.state) {
                            1 -> {
                                showResultsDialog(1,"",payWayNew)
                            }
                            2 -> {
                                showResultsDialog(3,"",payWayNew)
                            }
                            3 -> {
                                showResultsDialog(0,"",payWayNew)
                            }
                            4 -> {
                                showResultsDialog(1,"",payWayNew)
                            }
                        }
                    }
                }

                override fun onLoginRequired() {
                    SwitchAccountActivity.launchLogin(activity)
                }

                override fun onFailed(code: Int, message: String?) {
                    showResultsDialog(3,"",payWayNew)
                }

            })
    }

    /**
     * One polling step for payments made outside the app, run by the timer on the UI thread.
     */
    internal fun getOrderFormOutBrowser(listid: String, payWayNew: SetMealResponse.ZfOutChannel) {
        LogUtil.e("hcl", "listid==$listid")
        if (TextUtils.isEmpty(listid)) return
        ApiProxy.getOrder(
            activity,
            listid,
            object : ApiProxy.RequestListener<BaseDataResponse<PayOrderData>> {
                override fun onSuccess(response: BaseDataResponse<PayOrderData>) {
                    LogUtil.e("hcl", "onSuccess")
                    LogUtil.e("hcl", "activity==$activity")
                    // Any successful response hides the spinner opened by the query dialog's
                    // confirm button.
                    dismissStartDialog()
                    val data = response.data
                    if (data != null) {
                        when (data.state) {
                            // States 1 and 2 leave the timer running and keep the query dialog up,
                            // so the query repeats every 5 seconds.
                            1 -> {
                               showQueryDialog()
                            }
                            2 -> {
                               showQueryDialog()
                            }
                            3 -> {
                                // Final states stop polling before the result shows: 3 maps to
                                // success type 0 and 4 to failure type 1.
                                cancelTimer()
                                dismissQueryDialog()
                                showResultsDialog(0,"",payWayNew)
                            }
                            4 -> {
                                cancelTimer()
                                dismissQueryDialog()
                                showResultsDialog(1,"",payWayNew)
                            }
                        }
                    }
                }

                override fun onLoginRequired() {
                    LogUtil.e("hcl", "onLoginRequired")
                    // Login expiry and request failure also stop polling, so a single failed query
                    // ends it.
                    cancelTimer()
                    dismissStartDialog()
                    SwitchAccountActivity.launchLogin(activity)
                }

                override fun onFailed(code: Int, message: String?) {
                    LogUtil.e("hcl", "onFailed")
                    cancelTimer()
                    dismissStartDialog()
                    showResultsDialog(3,"",payWayNew)
                }

            })
    }

    /**
     * Example: sale_price 3000 with a coupon amount of 500 gives "2500"; with no coupon, 0 is
     * subtracted.
     */
    private fun getFinalPrice(data: VipSetItemData, coupon: CouponListData?): String {
        val price = data.sale_price
        val couponPrice = coupon?.amount?.toInt() ?: 0
        return "${price - couponPrice}"
    }

    /**
     * Channel price minus channel coupon, each 0 when no entry matches; a price entry of 3000 with
     * no matching coupon entry gives "3000".
     */
    private fun getFinalPriceNew(data: VipSetItemData, coupon: CouponListData?,payWayNew: SetMealResponse.ZfOutChannel): String {

        val totalPrice = getAmountValue(data,payWayNew)
        val couponPrice = getCouponValue(coupon,payWayNew)

        return "${totalPrice - couponPrice}"
    }

    /**
     * Returns the sale_price of the first entry whose out_channel equals the channel's; null data
     * or no match gives 0.
     */
    private fun getAmountValue(data: VipSetItemData?,payWayNew: SetMealResponse.ZfOutChannel?): Int {
        val totalPrice = 0
        data?.getSalePriceArray()?.forEach {
            if (it.out_channel == payWayNew?.out_channel) {
                return it.sale_price
            }
        }
        return totalPrice
    }

    /**
     * Same first-match lookup over the coupon's amount_array; no coupon or no match gives 0.
     */
    private fun getCouponValue(coupon: CouponListData?,payWayNew: SetMealResponse.ZfOutChannel?): Int {
        val totalPrice = 0
        coupon?.amount_array?.forEach {
            if (it.out_channel == payWayNew?.out_channel) {
                return it.amount
            }
        }
        return totalPrice
    }

    /**
     * Shows the progress dialog, records a Stat.pay event, then requests a server order. price
     * must be an integer string, because toInt throws otherwise; sale_price 3000 with price "2500"
     * logs a discount of 500.
     */
    override fun createOrder(
        data: VipSetItemData,
        payWay: String,
        price: String,
        couponId: Int?,
        isProxyPaid: Int
    ) {
        if (!activity.isFinishing && !payDia.isShowing) payDia.show()
        val oldPrice = data.sale_price
        val discount = oldPrice - price.toInt()
        val statData = PayStatData(
            data.getDuration(),
            oldPrice.toString(),
            price,
            discount, payWay
        )
        Stat.pay(activity, statData)
        ApiProxy.createOrder(
            activity,
            data.id,
            price,
            payWay,
            couponId,
            isProxyPaid,
            object : ApiProxy.RequestListener<CreateOrderResponse> {
                // A created order continues into onOrderCreated, which routes it to a payment
                // screen.
                override fun onSuccess(response: CreateOrderResponse) {
                    onOrderCreated(data, couponId, response)
                }

                override fun onLoginRequired() {
                    endOrderCreate()
                    SwitchAccountActivity.launchLogin(activity)
                }

                // Failure ends the flow; code -3 shows the fixed order_failed text, and other
                // codes show the server's message.
                override fun onFailed(code: Int, message: String?) {
                    endOrderCreate()
                    if (code == -3) {
                        ToastUtils.showShort(R.string.order_failed)
                    } else {
                        ToastUtils.showShort(message)
                    }
                }
            })
    }

    /**
     * Same as the String version, except that the original price is the channel's entry from
     * getAmountValue.
     */
    override fun createOrder(
        data: VipSetItemData,
        payWayNew: SetMealResponse.ZfOutChannel,
        price: String,
        couponId: Int?,
        isProxyPaid: Int
    ) {
        if (!activity.isFinishing && !payDia.isShowing) payDia.show()
        val oldPrice = getAmountValue(data,payWayNew)
        val discount = oldPrice - price.toInt()
        val statData = PayStatData(
            data.getDuration(),
            oldPrice.toString(),
            price,
            discount, payWayNew.out_channel
        )
        Stat.pay(activity, statData)

        // Stored before the request so that pay keeps this channel object instead of building a
        // minimal one.
        this.payWayNew = payWayNew
        ApiProxy.createOrder(
            activity,
            data.id,
            price,
            payWayNew.out_channel,
            couponId,
            isProxyPaid,
            object : ApiProxy.RequestListener<CreateOrderResponse> {
                override fun onSuccess(response: CreateOrderResponse) {
                    onOrderCreated(data, couponId, response)
                }

                override fun onLoginRequired() {
                    endOrderCreate()
                    SwitchAccountActivity.launchLogin(activity)
                }

                override fun onFailed(code: Int, message: String?) {
                    endOrderCreate()
                    if (code == -3) {
                        ToastUtils.showShort(R.string.order_failed)
                    } else {
                        ToastUtils.showShort(message)
                    }
                }
            })
    }

    /**
     * Tells the listener the order exists and stores its listid for later queries. It then passes
     * the response's channel, pay type, amount, URL and jump type to pay.
     */
    fun onOrderCreated(
        data: VipSetItemData,
        selectedCouponId: Int?,
        response: CreateOrderResponse
    ) {
        listener.onCreateOrderSuccess()
        listId = response.listid
        pay(
            data.name,
            data.product_id,
            response.pay_url,
            response.out_channel,
            response.pay_type,
            response.pay_amt,
            listId,
            selectedCouponId,
            response.jump_type
        )
    }

    /**
     * Nothing is shown, and endOrderCreate is not called, when PayWayData has no entry for payWay.
     */
    override fun showResultsDialog(results: Int, content: String,payWay: String?) {
        val payData = PayWayData.getDataByType(payWay)
        if (payData != null) {
            resultsDialogType = results
            // The icon comes from the PayWayData entry; the tick image stays hidden for every
            // type.
            val image = resultsDialog.findViewById<ImageView>(R.id.prompt_img)
            image.setImageResource(payData.payResultIcon)
            val promptImg = resultsDialog.findViewById<ImageView>(R.id.success_prompt_tick_iv)
            promptImg.visibility = View.GONE
            // Codes 0, 1, 2, 3, 5, 6 and 8 use fixed strings; 4, 7 and any other value give 0, so
            // the caller's content text is shown instead.
            val tipStrRes: Int = when (results) {
                1 -> R.string.payment_failed
                2 -> R.string.payment_is_not_completed_1
                0 -> {
                    R.string.payment_successful
                }
                3 -> {
                    R.string.confirm_payment_completed
                }
                5 -> R.string.failed_to_product_invalid
                8 -> R.string.order_confirm
                6 -> R.string.failed_to_order_exists
                else -> 0
            }
            if (results == 0) {
                promptImg.visibility = View.GONE
            }
            val content_tv =
                resultsDialog.findViewById<TextView>(R.id.prompt_content)
            if (tipStrRes != 0) {
                content_tv.text = activity.getString(tipStrRes)
            } else {
                content_tv.text = content
            }
            // Type 4 only closes an open results dialog; when none is open it falls through and is
            // shown like the others. Showing first runs endOrderCreate to hide the progress
            // dialog.
            if (results == 4 && resultsDialog.isShowing) {
                resultsDialog.dismiss()
            } else if (!activity.isFinishing) {
                endOrderCreate()
                resultsDialog.show()
            }
        }
    }

    /**
     * Returns early on an empty out_channel, and loads the channel's icon_url with Glide, hiding
     * the icon when the URL is empty.
     */
    override fun showResultsDialog(results: Int, content: String,payWayNew: SetMealResponse.ZfOutChannel) {
        if (StringUtils.isEmpty(payWayNew.out_channel)) return
        resultsDialogType = results
        val imageView = resultsDialog.findViewById<ImageView>(R.id.prompt_img)
        if (StringUtils.isEmpty(payWayNew.icon_url)){
            imageView.visibility = View.GONE
        }else {
            imageView.visibility = View.VISIBLE
            // The default icon appears while loading and again if the load fails.
            val requestOptions = RequestOptions()
            requestOptions.error(R.mipmap.pay_icon_default)
            requestOptions.placeholder(R.mipmap.pay_icon_default)
            Glide.with(imageView.context)
                .load(payWayNew.icon_url)
                .apply(requestOptions)
                .into(imageView)
        }
        val promptImg = resultsDialog.findViewById<ImageView>(R.id.success_prompt_tick_iv)
        promptImg.visibility = View.GONE
        val tipStrRes: Int = when (results) {
            1 -> R.string.payment_failed
            2 -> R.string.payment_is_not_completed_1
            0 -> {
                R.string.payment_successful
            }
            3 -> {
                R.string.confirm_payment_completed
            }
            5 -> R.string.failed_to_product_invalid
            8 -> R.string.order_confirm
            6 -> R.string.failed_to_order_exists
            else -> 0
        }
        if (results == 0) {
            promptImg.visibility = View.GONE
        }
        val content_tv =
            resultsDialog.findViewById<TextView>(R.id.prompt_content)
        if (tipStrRes != 0) {
            content_tv.text = activity.getString(tipStrRes)
        } else {
            content_tv.text = content
        }
        if (results == 4 && resultsDialog.isShowing) {
            resultsDialog.dismiss()
        } else if (!activity.isFinishing) {
            endOrderCreate()
            resultsDialog.show()
        }
    }
    /**
     * Hides the progress dialog and reports onPayFinished. It can run more than once for one
     * order, for example twice on pay's external-browser branch, so listeners may see repeated
     * calls.
     */
    override fun endOrderCreate() {
        if (!activity.isFinishing && payDia.isShowing) {
            payDia.dismiss()
        }
        listener.onPayFinished()
    }

    override fun loginExpired() {
        SwitchAccountActivity.launchLogin(activity)
    }

    /**
     * Routes a created order to its payment screen by channel and payType; every screen is
     * launched through OnPayListener.startIntent.
     */
    fun pay(
        setName: String, productId: String, payUrl: String,
        payWay: String, payType: String,
        price: String, listId: String,
        selectedCouponId: Int?, jumpType: Int
    ) {
        if (!activity.isFinishing && !payDia.isShowing) {
            payDia.show()
        }
        this.listId = listId
        // The string-channel path has no ZfOutChannel, so a minimal one is built from the name
        // unless the kept one is for this channel. Browser polling needs it.
        if (payWayNew?.out_channel != payWay){
            payWayNew = SetMealResponse.ZfOutChannel(payWay,"",-1,"","",-1,false)
        }
        if (payWay == "googlepay") {
            val product_id = getProductId(productId, selectedCouponId)
            if (product_id.isNotEmpty()) {
                // Google Play returns here and leaves the progress dialog up while GooglePayHelper
                // runs.
                googleHelper.googlePay(product_id, listId, price, activity)
                return
            } else {
                ToastUtils.showShort(R.string.error_getting_product_information)
                endOrderCreate()
            }
        } else {
            // payType 800201 opens CodeActivity with the pay URL as the QR code and the amount
            // converted by StringUtils.fenToYuan.
            if (payType == "800201") {
                val intent = Intent(activity, CodeActivity::class.java)
                val yuan = StringUtils.fenToYuan(price)
                intent.putExtra("amount", yuan)
                intent.putExtra("qrCode", payUrl)
                intent.putExtra("type", payWay)
                intent.putExtra("text", setName)
                intent.putExtra("listid", listId)
                listener.startIntent(intent)
            } else if (payType == "800209") {
                // jumpType 1 keeps the page inside H5PayActivity; any other value opens payUrl
                // outside the app with ACTION_VIEW.
                if (jumpType == 1) {
                    val intent = Intent(activity, H5PayActivity::class.java)
                    intent.putExtra("title", activity.getString(R.string.upgrade1))
                    intent.putExtra("url", payUrl)
                    intent.putExtra("listid", listId)
                    listener.startIntent(intent)
                } else {
                    endOrderCreate()
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(payUrl))
                    listener.startIntent(intent)
                }
            } else if (payType == "800220") {
                val intent = Intent(activity, CashierPayActivity::class.java)
                intent.putExtra("type", payWay)
                intent.putExtra("title", activity.getString(R.string.upgrade1))
                intent.putExtra("page", payUrl.replace("\\", ""))
                intent.putExtra("listid", listId)
                listener.startIntent(intent)
            }
        }
        // Reached on every path except a successful Google Play hand-off, so the progress dialog
        // closes after launching; an unknown payType launches nothing.
        endOrderCreate()
    }

    /**
     * Starts polling at once and shows the query dialog; the order queried is the listId and
     * payWayNew left by the last pay.
     */
    fun comeBackFormOutBrowser() {
        startTimer()
        showQueryDialog()
    }

    fun startTimer() {
        LogUtil.e("hcl", "mTimer==$mTimer")
        // kotlin.concurrent.timer runs on a non-daemon thread named query, first at once and then
        // every 5000 ms; each tick is posted to the UI thread.
        mTimer = timer("query", false, 0, 5000) {
            activity?.runOnUiThread {
                LogUtil.e("hcl","payWayNew==${payWayNew}")
                payWayNew?.let {
                    getOrderFormOutBrowser(listId, it)
                }

            }
        }
    }

    /**
     * Cancels and clears the timer so a later startTimer begins afresh; it does nothing when no
     * timer runs.
     */
    fun cancelTimer() {
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
    }

    /**
     * Created on the first call with an empty message and reused afterwards.
     */
    internal fun getStartDialog(): Dialog {
        if (startDialog == null) {
            startDialog = Dialog(activity, R.style.edit_AlertDialog_style)
            PromptDialog.startDialog(activity, startDialog!!, false, "", false)
        }
        return startDialog!!
    }

    private fun dismissStartDialog() {
        if (getStartDialog().isShowing) {
            getStartDialog().dismiss()
        }
    }

    /**
     * Shown only when the activity is not finishing and the dialog is not already open, so
     * repeated polling states do not stack it.
     */
    fun showQueryDialog() {
        if (!activity.isFinishing && !queryDialog.isShowing) {
            queryDialog.show()
        }
    }

    fun dismissQueryDialog() {
        if (queryDialog != null) {
            queryDialog.dismiss()
        }
    }

    /**
     * Callbacks to the hosting screen for order creation, the end of the flow and launching an
     * Intent.
     */
    interface OnPayListener {
        fun onCreateOrderSuccess()
        fun onPayFinished()
        fun startIntent(intent: Intent)
    }

}
