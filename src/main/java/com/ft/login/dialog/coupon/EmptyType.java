/*
 * Five plain constants with no fields or methods, which callers compare by identity.
 */
package com.ft.login.dialog.coupon;

public enum EmptyType {
    LOADING, SUCCESS, NETWORK_ERROR, EMPTY_ORDER, EMPTY_COUPON
}
