package com.ft.login.activity.helper

import android.app.Dialog
import android.view.View
import com.ft.login.R
import com.ft.login.view.PromptDialog

/**
 * The pay result dialog (prompt_img, success_prompt_tick_iv, prompt_content); PayHelper fills it
 * and its button goes to ResultsDialogClickListener.
 */
fun createResultsDialog(helper: PayHelper): Dialog {
    val dialog = PromptDialog.promptPayConfirmDialog(helper.activity, null, false, "", null)
    dialog.findViewById<View>(R.id.btn_left).setOnClickListener(ResultsDialogClickListener(helper))
    return dialog
}
