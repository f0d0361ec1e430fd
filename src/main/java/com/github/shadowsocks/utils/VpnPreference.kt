/*
 * Reads and writes VPN settings in a DPreference store named after the package, each with a
 * default when unset. Routing mode is kept as a string, "3" for smart and "0" for all, and
 * getRoutingMode turns it into "gfwlist" or "all". connectedServerId feeds
 * VpnConnectProtocolSSR.startConnect.
 */
package com.github.shadowsocks.utils

import com.github.shadowsocks.ShadowsocksApplication

import me.dozen.dpreference.DPreference

object VpnPreference {
    var defaultDPreference: DPreference = DPreference(ShadowsocksApplication.getContext(), ShadowsocksApplication.getContext().packageName + "_preferences")

    // 是否处理过连接参数
    val alreadyHandled: Boolean
        get() = defaultDPreference.getPrefBoolean("already_handle", false)

    fun setAlreadyHandle(value: Boolean) {
        defaultDPreference.setPrefBoolean("already_handle", value)
    }

    //常规模式、智能模式
    val isPreferSmartRoutingMode get() = getPreferRoutingMode() == "3"

    fun getPreferRoutingMode(): String {
        // An unset mode defaults to "3", so smart routing is the default.
        return defaultDPreference.getPrefString("pref_routing_mode", "3")
    }

    fun getRoutingMode(): String {
        if (isPreferSmartRoutingMode) {
            return "gfwlist"
        }
        return "all"
    }

    fun setPreferSmartRoutingMode() {
        defaultDPreference.setPrefString("pref_routing_mode", "3")
    }

    fun setPreferAllRoutingMode() {
        defaultDPreference.setPrefString("pref_routing_mode", "0")
    }

    //setAutoConnect
    fun setAutoConnect(isAutoConnect: Boolean) {
        // Stored as an int: true becomes 1 and false becomes 0.
        setAutoConnect(if (isAutoConnect) 1 else 0)
    }

    fun setAutoConnect(i: Int) {
        defaultDPreference.setPrefInt("isAutoConnect", i)
    }

    fun getAutoConnect(): Boolean {
        // Any nonzero value counts as enabled, so a stored 2 reads as true.
        return defaultDPreference.getPrefInt("isAutoConnect", 0) != 0
    }

    //try connect test
    var doTest: Boolean
        get() = defaultDPreference.getPrefBoolean("doConnectTest", true)
        set(isTest) {
            defaultDPreference.setPrefBoolean("doConnectTest", isTest)
        }

    fun setAppProxySet(stringSet: Set<String>?) {
        // A null set is stored as an empty one.
        defaultDPreference.setPrefStringSet("pref_per_app_proxy_set", stringSet ?: setOf())
    }

    fun getAppProxySet(): Set<String> {
        return defaultDPreference.getPrefStringSet("pref_per_app_proxy_set", setOf())
    }

    /**
     * Returns -1 when no server has been saved.
     */
    var connectedServerId: Int
        get() = defaultDPreference.getPrefInt("CONNECTED_SERVER_ID", -1)
        set(id) {
            defaultDPreference.setPrefInt("CONNECTED_SERVER_ID", id)
        }
}
