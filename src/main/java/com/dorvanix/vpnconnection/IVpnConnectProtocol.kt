/*
 * Contract each VPN back end meets: set up, tear down, start, stop, reconnect and report state.
 */
package com.dorvanix.vpnconnection

interface IVpnConnectProtocol {
    fun setConnectListener(connectListener: ConnectListener?)

    fun initProtocol()

    fun destroyProtocol()

    fun inited(): Boolean

    fun startConnect()

    fun stopConnect()

    fun getConnectionState(): Int

    fun reconnect()
}
