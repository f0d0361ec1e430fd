package com.ft.login.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.ft.login.R

/**
 * A full-width dialog at the bottom of the screen. Subclasses call loadView() once their fields
 * are set.
 */
abstract class BaseBottomDialog(context: Context) : Dialog(context, R.style.BottomActionSheetDialog) {

    fun loadView() {
        val view = LayoutInflater.from(context).inflate(getLayoutId(), null)
        setContentView(view)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        initViews(view)
    }

    abstract fun getLayoutId(): Int

    abstract fun initViews(view: View)
}
