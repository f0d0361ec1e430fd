/*
 * Sets up a v2ray back end that listens for a state broadcast and reports connection events to a
 * ConnectListener. initProtocol registers the receiver, which logs the int extra, and marks the
 * protocol ready. startConnect reports state 1 to the listener. getConnectionState always returns
 * 4, stopped, and stopConnect and reconnect do nothing.
 */
package com.dorvanix.vpnconnection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.text.TextUtils
import android.util.Log

import com.ft.login.bean.ServerInfoData
import com.github.shadowsocks.utils.Constants
import com.github.shadowsocks.utils.Encryptor

class VpnConnectProtocolV2ray constructor(val mContext: Context) : IVpnConnectProtocol {
    private var connectListener: ConnectListener? = null
    /**
     * Set true by initProtocol and read by inited.
     */
    private var serviceConnected: Boolean = false
    private var serviceStarted: Boolean = false

    private var mMsgReceive: BroadcastReceiver? = null//收广播

    override fun setConnectListener(connectListener: ConnectListener?) {
        this.connectListener = connectListener
    }

    override fun initProtocol() {
        // Only the first call creates and registers the receiver and reports initSuccess. Later
        // calls do nothing.
        if (null === mMsgReceive) {
            mMsgReceive = ReceiveMessageHandler()
            // From API 33 registerReceiver takes an export flag, and RECEIVER_NOT_EXPORTED keeps
            // other apps from sending ACTION_STATE to it.
            if (Build.VERSION.SDK_INT >= 33) {
                mContext.registerReceiver(mMsgReceive, IntentFilter(ACTION_STATE), Context.RECEIVER_NOT_EXPORTED)
            } else {
                mContext.registerReceiver(mMsgReceive, IntentFilter(ACTION_STATE))
            }
            serviceConnected = true
            connectListener?.initSuccess()
        }
    }

    override fun destroyProtocol() {
        // Only unregisters when initProtocol has registered a receiver.
        mMsgReceive?.let { mContext.unregisterReceiver(it) }
    }

    override fun inited(): Boolean {
        return serviceConnected
    }

    override fun startConnect() {
        val v2rayServer = ServerInfoData()
        // 1: connecting
        connectListener?.onConnectStateChanged(1)
        TextUtils.isEmpty(
            Encryptor.decrypt(
                Constants.aeskey,
                Constants.aesiv,
                v2rayServer.getUser_security()
            )
        )
    }

    override fun stopConnect() {}

    override fun getConnectionState(): Int {
        // 4: stopped
        return 4
    }

    override fun reconnect() {

    }

    companion object {
        /** The broadcast that carries the v2ray state in its int extra "key". */
        const val ACTION_STATE = "com.dorvanix.vpnconnection.V2RAY_STATE"
    }

    private class ReceiveMessageHandler : BroadcastReceiver() {

        override fun onReceive(ctx: Context, intent: Intent) {
            // Logs the state extra, falling back to 0 when the broadcast carries no "key".
            Log.e("cc_test", "v2ray state: " + intent.getIntExtra("key", 0))
        }
    }
}
