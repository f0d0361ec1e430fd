/*
 * Stateless checks for login form input, each returning true when the text passes. checkEmail and
 * checkPassword show a reason, and apply their upper length limits, only when showToast is true.
 * verifyTwoPassword shows a toast on every mismatch.
 */
package com.ft.login.utils

import android.text.TextUtils
import com.ft.login.R
import com.github.shadowsocks.utils.CommonUtil
import com.github.shadowsocks.utils.ToastUtils

object EditTextHelper {

    fun checkContact(contact: String): Boolean {
        return checkEmail(contact, false)
    }

    fun checkAccount(account: String): Boolean {
        // Accepts six or more characters that isOnlyNumber accepts, such as "123456"; anything
        // else must pass as an email, with no toast.
        if(account.length >= 6 && CommonUtil.isOnlyNumber(account)) {
            return true
        }
        return checkEmail(account, false)
    }

    fun checkInviteCode(inviteCode: String): Boolean {
        return (inviteCode.length >= 6)
    }

    fun checkVerifyCode(verifyCode: String): Boolean {
        // Requires exactly six characters, all accepted by isOnlyNumber.
        return (verifyCode.length == 6 && CommonUtil.isOnlyNumber(verifyCode))
    }

    fun checkEmail(email: String, showToast: Boolean = false): Boolean {
        if(TextUtils.isEmpty(email)) {
            return false
        }
        // The 50-character cap applies only when toasts are on; silent callers accept any length
        // that isEmail accepts.
        if (showToast && email.length > 50) {
            showToast(R.string.maximum_length)
            return false
        }
        if (!CommonUtil.isEmail(email)) {
            if(showToast) {
                showToast(R.string.error_email)
            }
            return false
        }
        return true
    }

    fun checkPassword(password: String, showToast: Boolean = false): Boolean {
        // Fewer than six characters always fails, with or without a toast.
        if(password.length < 6) {
            if(showToast) {
                showToast(R.string.password_too_short)
            }
            return false
        }
        // The 12-character limit holds only when showToast is true; with no toast, a 15-character
        // password passes.
        if (showToast && password.length > 12) {
            showToast(R.string.password_composition)
            return false
        }
        return true
    }

    fun verifyTwoPassword(password1: String, password2: String): Boolean {
        if (password1 != password2) {
            showToast(R.string.password_error)
            return false
        }
        return true
    }

    private fun showToast(messageId: Int) {
        ToastUtils.showShort(messageId)
    }
}
