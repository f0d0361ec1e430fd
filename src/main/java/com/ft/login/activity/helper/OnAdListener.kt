/*
 * A callback that receives an ad type together with its page data for display.
 */
package com.ft.login.activity.helper

import com.ft.login.bean.AdPageData

interface OnAdListener {
    fun showAd(adType : Int , list: List<AdPageData>)
}
