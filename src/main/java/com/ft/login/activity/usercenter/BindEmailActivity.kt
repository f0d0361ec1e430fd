/*
 * Screen for binding an email. The password field appears only when ApiProxy reports no password
 * yet, and validation follows that visibility. On submit it checks the input, shows progress and
 * calls bindEmail. FormListener ends the progress, and on success the screen shows a toast and
 * closes.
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
 * Binds an email to the account. An account without a password sets one here too, for logging in
 * by email later.
 */
class BindEmailActivity : BaseActivity() {

    private lateinit var emailET: EditText
    private lateinit var passwordET: EditText

    override fun getLayoutId(): Int {
        return R.layout.activity_bind_email
    }

    override fun initViews() {
        super.initViews()
        setTitleText(getString(R.string.bind_email))
        emailET = findViewById(R.id.et_email)
        passwordET = findViewById(R.id.et_password)
        // Hidden once a password exists, so only accounts without one supply it.
        if (ApiProxy.isPasswordSet()) {
            passwordET.visibility = View.GONE
        }
        findViewById<View>(R.id.btn_submit).setOnClickListener(this)
    }

    override fun mOnClick(view: View?) {
        val email = emailET.text.toString().trim()
        val password = passwordET.text.toString()
        if (!checkEmailInput(email)) return
        // The password is checked only while its field is visible. When hidden, its text is still
        // passed to bindEmail.
        if (passwordET.visibility == View.VISIBLE && !EditTextHelper.checkPassword(password, true)) return
        showProgress()
        ApiProxy.bindEmail(this, email, password, null, FormListener(this) {
            ToastUtils.showShort(R.string.operation_successful)
            finish()
        })
    }
}
