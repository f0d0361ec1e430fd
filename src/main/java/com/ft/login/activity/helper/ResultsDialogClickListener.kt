/*
 * Handles a tap on the payment results dialog. It closes the dialog, and for stored types 0, 2 and
 * 3 it posts PayReturnEvent, opens Shadowsocks and finishes the helper's activity. endOrderCreate
 * always runs last.
 */
package com.ft.login.activity.helper

import android.content.Intent
import android.view.View
import com.ft.login.activity.Shadowsocks
import com.dorvanix.event.PayReturnEvent
import org.greenrobot.eventbus.EventBus

class ResultsDialogClickListener(private val helper: PayHelper) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (!helper.activity.isFinishing && helper.resultsDialog != null) {
            helper.resultsDialog.dismiss()
        }
        if (helper.resultsDialogType == 0 || helper.resultsDialogType == 2 || helper.resultsDialogType == 3) {
            val intent = Intent(helper.activity, Shadowsocks::class.java)
            EventBus.getDefault().post(PayReturnEvent())
            helper.activity.startActivity(intent)
            helper.activity.finish()
        }
        helper.endOrderCreate()
    }
}
