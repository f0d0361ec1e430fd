/*
 * Holds the display fields for a static item row, all with defaults.
 */
package com.ft.login.activity.usercenter

class StaticItemData(
    val type: Int = 0,
    var iconId: Int = 0,
    var title: String = "",
    var subTitle: String? = null,
    var hasNext: Boolean = true,
    var marginBottom: Int = 0,
    var marginTop: Int = 0
)
