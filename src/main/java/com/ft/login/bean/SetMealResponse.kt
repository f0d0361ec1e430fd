/*
 * Plan list response adding default and available payment channels, each with a mutable selection
 * flag.
 */
package com.ft.login.bean

import java.io.Serializable

class SetMealResponse : BaseDataResponse<List<VipSetItemData>>() {
    var out_channel = ""
    var default_out_channel = ""
    var default_zf_out_channel: ZfOutChannel? = null
    var zf_out_channel: List<ZfOutChannel>? = null

    /**
     * Serializable channel option; isSelect starts false.
     */
    class ZfOutChannel(
        val out_channel: String,
        val name: String,
        val is_default: Int,
        val icon_url: String,
        val currency: String,
        val currency_position: Int,
        /*是否是选中*/
        var isSelect: Boolean = false
    ) : Serializable {
        /**
         * Kotlin names the property's own JVM accessors isSelect()/setSelect(), so these add
         * getIsSelect/setIsSelect names.
         */
        fun getIsSelect(): Boolean {
            return isSelect
        }

        fun setIsSelect(isSelect: Boolean) {
            this.isSelect = isSelect
        }
    }
}
