package com.ft.login.bean

import java.io.Serializable

/**
 * One ad. act_type: 2 browser, 3 download, 4 app page, 5 H5 page, 6 share. countdown is in
 * seconds.
 */
open class AdPageData : Serializable {
    var id = 0
    var img_url: String = ""
    var jump_url: String = ""
    var countdown = 0
    var updated_at: String = ""
    var act_type = 0
    var title: String = ""
    var content: String = ""
}
