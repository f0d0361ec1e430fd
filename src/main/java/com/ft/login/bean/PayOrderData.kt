package com.ft.login.bean

/**
 * Order state: 1 failed, 2 pending, 3 paid, 4 failed.
 */
class PayOrderData {
    var state = 0
}
