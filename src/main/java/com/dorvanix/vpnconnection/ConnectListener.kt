/*
 * Callbacks a connection protocol uses to report setup, state changes and stops.
 */
package com.dorvanix.vpnconnection

interface ConnectListener {
    fun initSuccess()
    fun onConnectStateChanged(connectionState: Int)
    fun onConnectStopped(message: String?)
}
