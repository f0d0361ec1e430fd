/*
 * Non-cancelable dialog that collects an optional email and, when ApiProxy reports no inviter, an
 * optional invite code, then binds them through ApiProxy.bindEmail. Text watchers on both fields
 * record in Flags whether each is empty or valid, and enable the submit button only when both are.
 * Submitting with an empty email skips the request, records that the bind dialog was shown and
 * closes. Otherwise the dialog closes only after bindEmail succeeds, and a failure or a login
 * prompt re-enables the button.
 */
package com.ft.login.dialog

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ft.login.R
import com.ft.login.activity.helper.ConfigsHelper
import com.ft.login.activity.usercenter.SwitchAccountActivity
import com.ft.login.api.ApiProxy
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.UserInfoBean
import com.ft.login.utils.EditTextHelper
import com.ft.login.view.AlphaButton
import com.github.shadowsocks.utils.SharedPreferencesUtils
import com.github.shadowsocks.utils.ToastUtils

class BindInviteCodeDialog(val activity: Activity) : BaseDialog(activity) {
    /**
     * Both flags start true, so until a field is edited the button keeps the enabled state set by
     * the layout.
     */
    private val flags = Flags()
    private lateinit var submitBtn: AlphaButton
    private lateinit var emailET: EditText
    private lateinit var inviteCodeET: EditText
    private lateinit var inviteCodeTipTV: TextView
    private lateinit var inviteCodeLayout: LinearLayout

    override fun getLayoutId(): Int {
        return R.layout.layout_bind_email
    }

    override fun initViews(view: View) {
        emailET = view.findViewById(R.id.et_email)
        inviteCodeET = view.findViewById(R.id.et_invite_code)
        inviteCodeTipTV = view.findViewById(R.id.tv_invite_tip)
        submitBtn = view.findViewById(R.id.btn_submit)
        submitBtn.setOnClickListener { onSubmitBtnClicked() }
        inviteCodeLayout = view.findViewById(R.id.layout_invite_code)
        if (ApiProxy.getInviter().isNotEmpty()) {
            inviteCodeLayout.visibility = View.GONE
        } else {
            inviteCodeLayout.visibility = View.VISIBLE
            // The watcher is attached before the shared code is filled in below, so the prefilled
            // code is validated and reflected in the button.
            inviteCodeET.addTextChangedListener(object :TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    checkInviteCode(s.toString())
                    submitBtn.isEnabled = flags.isEnabled()
                }
            })
            val inviteCodeTip = ConfigsHelper.getInviteCodeTip()
            if (inviteCodeTip.isNullOrEmpty()) {
                inviteCodeTipTV.visibility = View.GONE
            } else {
                inviteCodeTipTV.visibility = View.VISIBLE
                inviteCodeTipTV.text = inviteCodeTip
            }
            val shareInvite = ApiProxy.getShareInvite()
            if (shareInvite.isNotEmpty()) {
                inviteCodeET.setText(shareInvite)
            }
        }
        emailET.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                checkEmail(s.toString())
                submitBtn.isEnabled = flags.isEnabled()
            }
        })
    }

    init {
        loadView()
        setCancelable(false)
    }

    private fun checkEmail(email: String) {
        // Empty counts as valid because the email is optional. For example, "" keeps hasEmail
        // true, while a malformed address clears it.
        flags.hasEmail = email.isNullOrEmpty() || EditTextHelper.checkEmail(email, false)
    }

    private fun checkInviteCode(inviteCode: String) {
        // Same rule as the email: an empty code passes, and a non-empty one must satisfy
        // EditTextHelper.checkInviteCode.
        flags.hasInviteCode = inviteCode.isNullOrEmpty() || EditTextHelper.checkInviteCode(inviteCode)
    }

    private fun onSubmitBtnClicked() {
        // Disabled first so repeated taps do not send a second request; the callbacks below
        // re-enable it. After the length check fails, the button stays disabled until the next
        // email edit runs the watcher again.
        submitBtn.isEnabled = false
        val email = emailET.text.toString()
        val inviteCode = inviteCodeET.text.toString()
        // The 50-character limit is enforced only here, not by the watcher.
        if (email.length > 50) {
            ToastUtils.showShort(R.string.maximum_length)
            return
        }
        if (!email.isNullOrEmpty()) {
            ApiProxy.bindEmail(activity, email, null, inviteCode, object : ApiProxy.RequestListener<BaseDataResponse<UserInfoBean>> {
                override fun onSuccess(resp: BaseDataResponse<UserInfoBean>) {
                    // The shown flag is recorded only on success; a failed request leaves it
                    // unset.
                    SharedPreferencesUtils.getInstance().setHasShownBindDialogAtVipSetPage(true)
                    dismiss()
                }

                override fun onLoginRequired() {
                    submitBtn.isEnabled = true
                    SwitchAccountActivity.launchLogin(activity)
                }

                override fun onFailed(code: Int, message: String?) {
                    submitBtn.isEnabled = true
                    ToastUtils.showShort(message)
                }
            })
        } else {
            SharedPreferencesUtils.getInstance().setHasShownBindDialogAtVipSetPage(true)
            dismiss()
        }
    }

    private class Flags {
        var hasEmail = true
        var hasInviteCode = true

        fun isEnabled(): Boolean {
            return hasEmail && hasInviteCode
        }
    }
}
