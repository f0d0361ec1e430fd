/*
 * Serializable node refresh status exposing a replacement node and jam flag.
 */
package com.ft.login.bean

import java.io.Serializable

class RefreshNodeData : Serializable {
    private var id = 0
    private var state = 0
    private var jam_flag = 0
    private var replace_server_id = 0
    private var replace_server_node: ServerInfoData? = null

    /**
     * Yields the replacement node only when state equals 2, otherwise null.
     */
    fun getReplace(): ServerInfoData? {
        return if (state != 2) {
            null
        } else {
            replace_server_node
        }
    }

    fun getJamFlag() = jam_flag
}
