package com.ft.login.bean

/**
 * @desc 页面展示所需要的数据
 */
data class ConfigResponse(
    var app_grade_paper: String = "",
    var app_grade_url: String = "",
    var customer_service_url: String = "",
    var download_app_url: String = "",
    var faq_url: String = "",
    var fq_test_url: String = "",
    var gift_start_coupon_id: String = "",
    var inviter_code_desc: String = "",
    var ord_user_node_switch: Int = -1,
    var private_proxy_url: String = "",
    var server_proxy_url: String = "",
    var sign_give_duration: Long = -1L,
    var sign_paper: String = "",
    var test_speed_websites: String = "",

    var gfwlist_md5: String = "",

    var gfwlist_url: String = "",


    /**
     * 热点链接
     */
    var hot_url: String = "",


    /**
     * 用户试用时间用完之后，显示的消息
     */
    var trial_runout_desc: String = "",

    /**
     * 是否已经购买过代理服务
     */
    var is_proxy_paid: Int = 0,
    /**
     * 支付服务邮箱
     */
    var pay_service_mail: String = "",
    var download_app_url_1: String = "",
    var download_app_url_2: String = "",
    var download_app_url_3: String = "",
    var download_app_url_4: String = ""
)
