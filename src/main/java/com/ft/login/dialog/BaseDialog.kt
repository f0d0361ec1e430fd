/*
 * Base for dialogs built from one layout, which loadView inflates and wires up.
 */
package com.ft.login.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.ft.login.R

abstract class BaseDialog @JvmOverloads constructor(context: Context,themeId:Int = R.style.BottomActionSheetDialog) : Dialog(context, themeId){

    /**
     * Call this after the subclass's own property initializers, or initializers that run later
     * overwrite what initViews set.
     */
    fun loadView(){
        val view = LayoutInflater.from(context).inflate(getLayoutId(),null)
        setContentView(view)
        initViews(view)
    }

    abstract fun getLayoutId():Int

    abstract fun initViews(view:View)
}
