/*
 * Screen for entering an inviter's code. It locks itself once ApiProxy reports an inviter, at
 * start and after each successful bind. Submit validates the code format, shows progress and calls
 * bindInviterCode through FormListener.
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
 * Binds the inviter's code. Once an inviter is bound it is shown and can't be changed.
 */
class BindInviteCodeActivity : BaseActivity() {

    private lateinit var inviteCodeET: EditText
    private lateinit var submitBtn: View

    override fun getLayoutId(): Int {
        return R.layout.activity_bind_invite_code
    }

    override fun initViews() {
        super.initViews()
        setTitleText(getString(R.string.bind_invite_code))
        inviteCodeET = findViewById(R.id.et_invite_code)
        submitBtn = findViewById(R.id.btn_submit)
        submitBtn.setOnClickListener(this)
        showInviter()
    }

    private fun showInviter() {
        val inviter = ApiProxy.getInviter()
        // An empty inviter leaves the field editable and the button shown.
        if (inviter.isNotEmpty()) {
            inviteCodeET.setText(inviter)
            inviteCodeET.isEnabled = false
            submitBtn.visibility = View.GONE
        }
    }

    override fun mOnClick(view: View?) {
        val inviteCode = inviteCodeET.text.toString().trim()
        // A code that fails the format check shows an error toast, and no request is sent.
        if (!EditTextHelper.checkInviteCode(inviteCode)) {
            ToastUtils.showShort(R.string.error_invite_code)
            return
        }
        showProgress()
        ApiProxy.bindInviterCode(this, inviteCode, FormListener(this) {
            ToastUtils.showShort(R.string.operation_successful)
            // Runs the lock check again, so the field locks if getInviter now returns the code.
            showInviter()
        })
    }
}
