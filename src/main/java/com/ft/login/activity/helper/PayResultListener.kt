/*
 * Callbacks a payment flow uses to report login expiry, order creation, result dialogs and the end
 * of order creation.
 */
package com.ft.login.activity.helper

import com.ft.login.bean.SetMealResponse
import com.ft.login.bean.VipSetItemData

interface PayResultListener {

    fun loginExpired()

    /**
     * The two overloads differ only in passing the payment channel as a ZfOutChannel or as a
     * String.
     */
    fun createOrder(data: VipSetItemData, payWay: SetMealResponse.ZfOutChannel,priceStr: String, couponId: Int? , isProxyPaid:Int)

    fun createOrder(data: VipSetItemData, payWay: String,priceStr: String, couponId: Int? , isProxyPaid:Int)

    fun showResultsDialog(type: Int, message: String, payResult: String?)

    fun showResultsDialog(type: Int, message: String, payResult: SetMealResponse.ZfOutChannel)

    fun endOrderCreate()
}
