package com.ft.login.activity.usercenter

import com.ft.login.R
import com.ft.login.api.ApiProxy
import com.ft.login.base.BaseActivity
import com.ft.login.bean.BaseJsonResponse
import com.ft.login.utils.EditTextHelper
import com.github.shadowsocks.utils.ToastUtils

/**
 * Request listener of the account screens: ends the progress dialog on every answer, shows the
 * server's message on failure and opens the login screen when the login has expired.
 */
internal class FormListener<T : BaseJsonResponse>(
    private val activity: BaseActivity,
    private val success: (T) -> Unit
) : ApiProxy.RequestListener<T> {

    override fun onSuccess(resp: T) {
        activity.endProgress()
        success(resp)
    }

    override fun onLoginRequired() {
        activity.endProgress()
        if (activity !is SwitchAccountActivity) {
            SwitchAccountActivity.launchLogin(activity)
        }
    }

    override fun onFailed(code: Int, message: String?) {
        activity.endProgress()
        ToastUtils.showShort(message)
    }
}

/** EditTextHelper's email check, with its error toast for an empty email too. */
internal fun checkEmailInput(email: String): Boolean {
    if (email.isEmpty()) {
        ToastUtils.showShort(R.string.error_email)
    }
    return EditTextHelper.checkEmail(email, true)
}
