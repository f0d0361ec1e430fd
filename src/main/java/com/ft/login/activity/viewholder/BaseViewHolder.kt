/*
 * Gives RecyclerView view holders a public handle on their item view, plus helpers that resolve
 * strings and resources through that view's context.
 */
package com.ft.login.activity.viewholder

import android.content.res.Resources
import android.view.View

import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder : RecyclerView.ViewHolder {

    val view: View

    constructor(view: View) : super(view) {
        this.view = view
    }

    protected fun getString(@StringRes strId: Int): String {
        return view.context.getString(strId)
    }

    protected fun getResources(): Resources {
        return view.context.getResources()
    }
}
