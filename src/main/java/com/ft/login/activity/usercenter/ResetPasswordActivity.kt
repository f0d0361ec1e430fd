/*
 * Password form in which the old-password field is shown only when ApiProxy says a password is
 * set. The field's visibility then decides both validation and whether an old password is sent. On
 * success, FormListener ends the progress and the screen closes.
 */
package com.ft.login.activity.usercenter

import android.view.View
import android.widget.EditText
import com.ft.login.R
import com.ft.login.api.ApiProxy
import com.ft.login.base.BaseActivity
import com.ft.login.utils.EditTextHelper
import com.github.shadowsocks.utils.ToastUtils

/**
 * Changes the password: old and new. An account without a password sets its first one, with no
 * old password.
 */
class ResetPasswordActivity : BaseActivity() {

    private lateinit var oldPasswordET: EditText
    private lateinit var newPasswordET: EditText

    override fun getLayoutId(): Int {
        return R.layout.activity_reset_password
    }

    override fun initViews() {
        super.initViews()
        setTitleText(getString(R.string.password_setting))
        oldPasswordET = findViewById(R.id.et_old_password)
        newPasswordET = findViewById(R.id.et_new_password)
        if (!ApiProxy.isPasswordSet()) {
            oldPasswordET.visibility = View.GONE
        }
        findViewById<View>(R.id.btn_submit).setOnClickListener(this)
    }

    override fun mOnClick(view: View?) {
        // Visibility stands for whether a password exists, as set in initViews.
        val hasOld = oldPasswordET.visibility == View.VISIBLE
        val oldPassword = oldPasswordET.text.toString()
        val newPassword = newPasswordET.text.toString()
        // The old password is validated only when it is expected.
        if (hasOld && !EditTextHelper.checkPassword(oldPassword, true)) return
        if (!EditTextHelper.checkPassword(newPassword, true)) return
        showProgress()
        // With no password yet, null is sent as the old one. For example, a first password
        // "abc123" is sent alone.
        ApiProxy.resetPassword(this, newPassword, if (hasOld) oldPassword else null, FormListener(this) {
            ToastUtils.showShort(R.string.operation_successful)
            finish()
        })
    }
}
