package com.ft.login.bean

/**
 * The result a payment SDK hands back as JSON: state is success, query, cancel or a failure.
 */
class PayOrderResult {
    var state: String = ""
    var errorDetail: String? = null
}
