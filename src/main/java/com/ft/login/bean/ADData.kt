/*
 * Holds an advertisement source code and its list of ad pages.
 */
package com.ft.login.bean

import java.util.ArrayList

class ADData {
    var ad_from = 0

    var ad_list: List<AdPageData> = ArrayList()
}
