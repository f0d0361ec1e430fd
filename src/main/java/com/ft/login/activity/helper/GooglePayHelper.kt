/*
 * Runs a one-time Google Play purchase through BillingManager, implementing its callbacks, and
 * reports outcomes to PayResultListener as numbered result types tagged "googlepay".
 * checkGooglePayConnection confirms Play services before asking the listener to create an order.
 * googlePay then records the price and list id and launches billing for one INAPP product. A
 * purchased item with a list id is bound to that order on the server, acknowledged if needed, and
 * verified; successful verification reports type 0. payAmt, listid and purchase are shared across
 * the asynchronous callbacks, so googlePay must set them before purchase results arrive.
 */
package com.ft.login.activity.helper

import android.app.Activity
import android.content.Context
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.ft.login.R
import com.ft.login.activity.BillingManager
import com.ft.login.api.ApiProxy
import com.ft.login.bean.BaseJsonResponse
import com.ft.login.bean.VipSetItemData
import com.github.shadowsocks.utils.StringUtils
import com.github.shadowsocks.utils.ToastUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import org.json.JSONException

class GooglePayHelper(
    val context: Context,
    val listener: PayResultListener
) : BillingManager.BillingUpdatesListener {

    /**
     * BillingManager is constructed only on first access.
     */
    private val billingManager by lazy { BillingManager(this) }
    /**
     * Runs once when billing setup finishes, then is cleared.
     */
    private var goOnChecking: (() -> Unit)?=null
    /**
     * Set only when the server binds an order. onAcknowledgePurchaseResponse needs it to go on to
     * verification.
     */
    private var purchase: Purchase? = null
    /**
     * payAmt and listid hold the values from the latest googlePay call. An empty listid makes a
     * purchase skip order binding.
     */
    private var payAmt: String = "0"
    private var listid = ""

    companion object {
        private const val TAG = "PayHelper"
    }
    fun googlePay(
        productId: String,
        listId: String,
        price: String,
        activity: Activity
    ) {
        payAmt = price
        listid = listId
        val skuList: MutableList<String> = ArrayList()
        skuList.add(productId)
        billingManager.launchBillingFlow(activity, BillingClient.SkuType.INAPP, skuList)
    }

    /**
     * Result types used here: 0 after verify or consume success, 2 on cancel, 3 on server or
     * consume failure, 6 for pending or failed acknowledgement, and 7 with an error text.
     */
    private fun showResultsDialog(type: Int, errorCode: String) =
        listener.showResultsDialog(type, errorCode, "googlepay")

    /**
     * Returns false whenever Play services is not ready. The install prompt appears only for
     * errors the user can resolve; other errors fail without a dialog.
     */
    private fun checkPlayServices(): Boolean {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        if (status != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                Log.i(TAG, "isUserResolvableError=")
                showResultsDialog(
                    7,
                    context.getString(R.string.install_google_play)
                )
            }
            return false
        }
        return true
    }

    override fun onBillingClientSetupFinished() {
        Log.i(TAG, "onBillingClientSetupFinished==")
        goOnChecking?.invoke()
        goOnChecking=null
    }

    override fun onConsumeFinished(result: BillingResult?, token: String?) {
        if (result == null) return
        Log.i(
            TAG,
            "onConsumeResponse code = ${result.responseCode}  ,msg = ${result.debugMessage}"
        )
        // An OK consumption reports type 0, and any other code reports type 3.
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            showResultsDialog(0,"")
        } else {
            showResultsDialog(3,"")
        }
    }

    /**
     * Example: an OK result with one PURCHASED item and listid "12" binds order "12" to the item's
     * orderId. With an empty listid, an unacknowledged item is acknowledged and an acknowledged
     * one is verified directly. PENDING items report type 6, and other states are ignored.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        if (billingResult == null) return
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases == null) return
            for (purchase in purchases) {
                when {
                    purchase.purchaseState == Purchase.PurchaseState.PURCHASED -> {
                        Log.i(TAG, "Purchase success")
                        if (StringUtils.isEmpty(listid)) {
                            if (!purchase.isAcknowledged) {
                                Log.i(TAG, "Purchase success isAcknowledged")
                                billingManager.acknowledgePurchase(purchase)
                            } else {
                                Log.i(TAG, "Purchase success googlePayVerify")
                                googlePayVerify(purchase, payAmt, false)
                            }
                        } else {
                            Log.i(TAG, "Purchase success googlePayBindOrder")
                            googlePayBindOrder(purchase, listid, purchase.orderId)
                        }
                    }
                    purchase.purchaseState == Purchase.PurchaseState.PENDING -> {
                        Log.i(TAG, "Purchase pending,need to check")
                        showResultsDialog(6,"")
                    }
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "用户取消了购买流程")
            showResultsDialog(2,"")
        } else {
            Log.i(TAG, "639555=")
            showResultsDialog(
                7,
                "${billingResult.responseCode}-${billingResult.debugMessage} ${context.getString(R.string.failed_to_create_order)}"
            )
        }
    }

    override fun onAcknowledgePurchaseResponse(result: BillingResult?) {
        if (result == null) return
        // Verification goes on only when the acknowledgement is OK and googlePayBindOrder has
        // stored a purchase; otherwise type 6 is reported.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
            Log.i(TAG, "确认交易成功")
            googlePayVerify(purchase!!, payAmt, false)
        } else {
            Log.i(TAG, "确认交易失败code=${result.responseCode},errorMsg=${result.debugMessage}")
            showResultsDialog(6,"")
        }
    }

    override fun onPurchaseHistoryResponse(
        billingResult: BillingResult?,
        historyRecordList: List<PurchaseHistoryRecord>?
    ) {
        if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (historyRecordList == null) return
            // Each record is rebuilt as a Purchase from its JSON and signature. A record that
            // fails to parse is skipped and the loop continues. Purchased records are
            // acknowledged, or verified with the current payAmt if already acknowledged.
            for (purchaseHistoryRecord in historyRecordList) {
                try {
                    val purchase =
                        Purchase(purchaseHistoryRecord.originalJson, purchaseHistoryRecord.signature)
                    when {
                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED -> {
                            if (!purchase.isAcknowledged) {
                                billingManager.acknowledgePurchase(purchase)
                            } else {
                                googlePayVerify(purchase, payAmt, false)
                            }
                        }
                        billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                            Log.i(TAG, "用户取消了购买流程1")
                            showResultsDialog(2,"")
                        }
                        else -> {
                            Log.i(TAG, "出现其他错误，具体查询返回的状态码1")
                            showResultsDialog(
                                7,
                                "${billingResult.responseCode}-${billingResult.debugMessage} ${context.getString(
                                    R.string.failed_to_create_order
                                )}"
                            )
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onLaunchBillingFlowResponse(result: BillingResult?) {
        if (result == null) return
        // Only a failed launch is reported, as type 7 with the code and message.
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "成功启动google支付")
        } else {
            Log.i(TAG, "LaunchBillingFlow Fail,code=${result.responseCode}")
            showResultsDialog(
                7,
                "${result.responseCode}-${result.debugMessage} ${context.getString(R.string.failed_to_create_order)}"
            )
        }
    }

    override fun onShowResultsDialog(type: Int, code: Int, msg: String?) {
        Log.i(TAG, "onShowResultsDialog,code=$code")
        // Type 4 shows a toast and ends order creation instead of opening a dialog. For type 7,
        // code 5 with msg "x" gives "5-x " followed by the failed-order text. Any other type is
        // passed on with an empty code.
        if (type == 4) {
            ToastUtils.showShort(R.string.error_getting_product_information)
            listener.endOrderCreate()
        } else if (type == 7) {
            showResultsDialog(
                type,
                "${code}-${msg} ${context.getString(R.string.failed_to_create_order)}"
            )
        } else {
            showResultsDialog(type,"")
        }
    }

    fun checkGooglePayConnection(
        data: VipSetItemData,
        type: String,
        price: String,
        couponId: Int?,
        isProxyPaid: Int
    ) {
        // Order creation is requested only when Play services is available, and the arguments
        // reach the listener unchanged.
        if (checkPlayServices()) listener.createOrder(data, type, price, couponId, isProxyPaid)
    }

    /**
     * On success, stores the purchase for the acknowledgement callback, then acknowledges it or,
     * if it is already acknowledged, verifies it at once. A required login goes to loginExpired;
     * other failures report type 3.
     */
    private fun googlePayBindOrder(purchase: Purchase, listid: String, googleOrderNo: String) {
        ApiProxy.googlePayBindOrder(context,listid,googleOrderNo,object :ApiProxy.RequestListener<BaseJsonResponse>{
            override fun onSuccess(resp: BaseJsonResponse) {
                Log.e("PayHelper", "googlePayBindOrder==onServerHandleSuccess")
                this@GooglePayHelper.purchase = purchase
                if (!purchase.isAcknowledged) {
                    billingManager.acknowledgePurchase(purchase)
                } else {
                    googlePayVerify(purchase, payAmt, false)
                }
            }

            override fun onLoginRequired() {
                listener.loginExpired()
            }

            override fun onFailed(code: Int, message: String?) {
                Log.e("PayHelper", "googlePayBindOrder==onError")
                showResultsDialog(3,"")
            }
        })
    }

    private fun googlePayVerify(purchase: Purchase, payAmt: String, isReplenishment: Boolean) {
        // Sends the current listid, the given amount, the purchase token, the first product id and
        // the order id.
        ApiProxy.googlePayVerify(context, listid, payAmt, purchase.purchaseToken, purchase.skus[0], purchase.orderId, object : ApiProxy.RequestListener<BaseJsonResponse> {
            override fun onSuccess(resp: BaseJsonResponse) {
                showResultsDialog(0, "")
            }

            override fun onLoginRequired() {
                listener.loginExpired()
            }

            override fun onFailed(code: Int, message: String?) {
                showResultsDialog(3, "")
            }
        })
    }
}
