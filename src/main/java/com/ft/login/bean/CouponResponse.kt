/*
 * Common reply carrying a coupon list and a default coupon id.
 */
package com.ft.login.bean

class CouponResponse : BaseDataResponse<List<CouponListData>>() {
    var default_coupon_id = 0
}
