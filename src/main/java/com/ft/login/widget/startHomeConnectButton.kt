/*
 * Frame layout that inflates the button_connect_home layout into itself on creation; all three
 * constructors lead to that same init block.
 */
package com.ft.login.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import com.ft.login.R

class startHomeConnectButton(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : FrameLayout(context, attributeSet, defStyleAttr){
	constructor(ctx: Context) : this(ctx, null, 0)
	constructor(ctx: Context, attrs: AttributeSet) : this(ctx, attrs, 0)

	init {
		LayoutInflater.from(context).inflate(R.layout.button_connect_home, this)
	}
}
