package com.ft.login.stat

/**
 * One purchase attempt: plan days, prices in fen as text, discount in fen, pay channel.
 */
class PayStatData(
    val days: Int,
    val oldPrice: String,
    val price: String,
    val discount: Int,
    val payWay: String
)
