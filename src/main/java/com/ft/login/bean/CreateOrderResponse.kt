/*
 * Order creation response adding order id, jump type and payment details to status fields.
 */
package com.ft.login.bean

/**
 * 创建订单响应
 */
class CreateOrderResponse : BaseJsonResponse() {
    var listid = ""
    var jump_type = 0
    var pay_url: String = ""
    var pay_type: String = ""
    var out_channel: String = ""
    var pay_amt: String = ""
}
