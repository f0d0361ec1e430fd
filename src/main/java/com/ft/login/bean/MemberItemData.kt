/*
 * Data holder pairing an integer icon with a title string.
 */
package com.ft.login.bean

data class MemberItemData(var icon: Int = 0, var title: String = "")
