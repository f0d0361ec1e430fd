package com.ft.login.dialog.coupon

/**
 * 点击优惠券的监听
 * @param T  listData 的类型
 */
interface OnCouponClickListener<in T> {

    /**
     * 点击某一优惠券
     * @param data      Item数据
     * @param position  Item位置
     * @param count     Item数量
     */
    fun onCouponItemClick(data: T?, position: Int, count: Int )

}
