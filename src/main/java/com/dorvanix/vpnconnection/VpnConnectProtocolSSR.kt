/*
 * Drives a Shadowsocks background service through a bound context and relays its state to one
 * ConnectListener. initProtocol binds the service; once it connects, the callback is registered
 * and initSuccess fires, so startConnect, stopConnect and getConnectionState only reach the
 * service after that. Service state arrives on a binder thread through stateChanged and is posted
 * to the handler, where state 4 becomes onConnectStopped and any other value becomes
 * onConnectStateChanged.
 */
package com.dorvanix.vpnconnection

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.github.shadowsocks.ServiceBoundContext
import com.github.shadowsocks.ShadowsocksApplication
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import com.github.shadowsocks.utils.LogUtil
import com.github.shadowsocks.utils.VpnPreference

class VpnConnectProtocolSSR constructor(val mContext: Context) :
    IShadowsocksServiceCallback.Stub(), IVpnConnectProtocol {
    private var connectListener: ConnectListener? = null
    @Volatile
    var mServiceBoundContext: ServiceBoundContext? = null
    private var serviceConnected: Boolean = false
    /**
     * Handler() binds to the looper of the thread that constructs this object, so listener calls
     * from stateChanged and the delayed restart in reconnect run on that thread.
     */
    private var handler: Handler = Handler()

    override fun setConnectListener(connectListener: ConnectListener?) {
        this.connectListener = connectListener
    }

    override fun initProtocol() {
        //attachService
        mServiceBoundContext = object : ServiceBoundContext(mContext) {
            override fun onServiceConnected() {
                mServiceBoundContext?.registerCallback()
                serviceConnected = true
                LogUtil.e("cc_test", "vpn connect: onServiceConnected")
                connectListener?.initSuccess()
            }

            override fun onServiceDisconnected() {
                LogUtil.e("cc_test", "vpn connect: onServiceDisconnected")
                serviceConnected = false
                connectListener?.onConnectStopped(null)
            }

            // When the service process dies, the binding is dropped, the app runs its crash
            // recovery, and then the service is bound again.
            override fun binderDied() {
                detachService()
                ShadowsocksApplication.app.crashRecovery()
                attachService()
            }
        }
        mServiceBoundContext?.attachService(this)
    }

    override fun destroyProtocol() {
        mServiceBoundContext?.detachService()
        serviceConnected = false
        connectListener = null
    }

    override fun getConnectionState(): Int {
        // 4: stopped, when no service is bound
        return mServiceBoundContext?.bgService?.state ?: 4
    }

    override fun inited(): Boolean {
        return serviceConnected
    }

    override fun startConnect() {
        try {
            if (null == mServiceBoundContext) return
            // Falls back to -1 when no server id is stored, the same value stopConnect passes.
            val id = VpnPreference.connectedServerId
            LogUtil.e("cc_test","startConnect server id: $id")
            mServiceBoundContext?.bgService?.use(id)
        } catch (e: Exception) {
            // Any failure while reaching the service is reported as a stop with no message.
            e.printStackTrace()
            connectListener?.onConnectStopped(null)
        }
    }

    override fun stopConnect() {
        mServiceBoundContext?.bgService?.use(-1)
    }

    override fun reconnect() {
        stopConnect()
        // The 2000 ms delay separates the stop from the new start, and the post runs on the
        // handler's thread.
        handler.postDelayed(object :Runnable{
            override fun run() {
                startConnect()
            }
        },2000)
    }

    override fun stateChanged(state: Int, profileName: String?, message: String?) {
        LogUtil.e(
            "cc_test",
            "connect state: $state $profileName  is main thread " + (Looper.myLooper() == Looper.getMainLooper()) + ", message:" + message
        )
        handler.post(object : Runnable {
            override fun run() {
                // 4: stopped
                if (state == 4) {
                    connectListener?.onConnectStopped(message)
                } else {
                    setConnectionState(state)
                }
            }
        })
    }
    override fun trafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
    }

    private fun setConnectionState(connectionState: Int) {
        connectListener?.onConnectStateChanged(connectionState)
    }

}
