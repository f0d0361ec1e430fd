/*
 * A button that dims itself to half opacity whenever it is disabled and returns to full opacity
 * when it is enabled again.
 */
package com.ft.login.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.ft.login.R

class AlphaButton @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.buttonStyle) : AppCompatButton(ctx, attrs, defStyleAttr) {
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1.0f else 0.5f
    }
}
