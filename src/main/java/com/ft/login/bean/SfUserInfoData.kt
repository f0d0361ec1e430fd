package com.ft.login.bean

/**
 * Names shown for the user's own line in the route list; empty ones are not shown.
 */
class SfUserInfoData {
    var t_line_name: String = ""
    var t_line_remark: String = ""
}
