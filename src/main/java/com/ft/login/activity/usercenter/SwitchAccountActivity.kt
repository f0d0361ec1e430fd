/*
 * One screen with two forms. mOnClick dispatches the four buttons to login, to showing the
 * forgotten-password part, to sending a code and to resetting. A successful reset calls login with
 * the email as the account. So the same success path, RESULT_OK and finish, ends both flows.
 */
package com.ft.login.activity.usercenter

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.ft.login.R
import com.ft.login.api.ApiProxy
import com.ft.login.base.BaseActivity
import com.ft.login.bean.BaseJsonResponse
import com.ft.login.utils.EditTextHelper
import com.github.shadowsocks.utils.ToastUtils

/**
 * Login by account and password, with the forgotten-password part: a code sent to the email,
 * then code and new password, after which the user is logged in. Success ends with RESULT_OK.
 */
class SwitchAccountActivity : BaseActivity() {

    private lateinit var accountET: EditText
    private lateinit var passwordET: EditText
    private lateinit var emailET: EditText
    private lateinit var verifyCodeET: EditText
    private lateinit var newPasswordET: EditText
    private lateinit var forgotLayout: View

    override fun getLayoutId(): Int {
        return R.layout.activity_switch_account
    }

    override fun initViews() {
        super.initViews()
        setTitleText(getString(R.string.login))
        accountET = findViewById(R.id.et_account)
        passwordET = findViewById(R.id.et_password)
        emailET = findViewById(R.id.et_email)
        verifyCodeET = findViewById(R.id.et_verify_code)
        newPasswordET = findViewById(R.id.et_new_password)
        forgotLayout = findViewById(R.id.layout_forgot)
        // One click handler serves all four buttons and is dispatched on the view id.
        for (id in intArrayOf(R.id.btn_login, R.id.tv_forgot_password, R.id.btn_send_code, R.id.btn_reset_password)) {
            findViewById<View>(id).setOnClickListener(this)
        }
    }

    override fun mOnClick(view: View?) {
        when (view?.id) {
            R.id.btn_login -> login(accountET.text.toString().trim(), passwordET.text.toString())
            // Only shows the forgotten-password part; nothing here hides it again.
            R.id.tv_forgot_password -> forgotLayout.visibility = View.VISIBLE
            R.id.btn_send_code -> sendVerifyCode()
            R.id.btn_reset_password -> resetPassword()
        }
    }

    private fun login(account: String, password: String) {
        // Checked before the password, so a bad account shows only its own toast.
        if (!EditTextHelper.checkAccount(account)) {
            ToastUtils.showShort(R.string.error_account)
            return
        }
        if (!EditTextHelper.checkPassword(password, true)) return
        showProgress()
        // A login-required answer doesn't open another login screen, since FormListener skips that
        // for this activity.
        ApiProxy.login(this, account, password, FormListener(this) {
            setResult(RESULT_OK)
            finish()
        })
    }

    private fun sendVerifyCode() {
        val email = emailET.text.toString().trim()
        if (!checkEmailInput(email)) return
        showProgress()
        // The type is given explicitly because the success lambda ignores the response, which
        // leaves nothing to infer T from.
        ApiProxy.forgotPassword(this, email, FormListener<BaseJsonResponse>(this) {
            ToastUtils.showShort(R.string.verify_code_sent)
        })
    }

    private fun resetPassword() {
        val email = emailET.text.toString().trim()
        val code = verifyCodeET.text.toString().trim()
        val password = newPasswordET.text.toString()
        if (!checkEmailInput(email)) return
        if (!EditTextHelper.checkVerifyCode(code)) {
            ToastUtils.showShort(R.string.error_verify_code)
            return
        }
        if (!EditTextHelper.checkPassword(password, true)) return
        showProgress()
        ApiProxy.resetPasswordByEmail(this, email, code, password, FormListener(this) {
            // Logs in with the email as the account. That email must then pass checkAccount; if it
            // doesn't, the error_account toast appears and no login request is sent.
            login(email, password)
        })
    }

    companion object {
        /**
         * The request code used with startActivityForResult.
         */
        const val RESULT_LOGIN = 1001

        /** Opens login for a result under RESULT_LOGIN. */
        @JvmStatic
        fun launchLogin(activity: Activity) {
            activity.startActivityForResult(Intent(activity, SwitchAccountActivity::class.java), RESULT_LOGIN)
        }

        @JvmStatic
        fun launchSwitch(activity: Activity) {
            // Opens the same screen without asking for a result.
            activity.startActivity(Intent(activity, SwitchAccountActivity::class.java))
        }
    }
}
