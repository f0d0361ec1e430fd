/*
 * Watches VPN connection callbacks and turns them into state codes for an optional listener,
 * adding a reachability test after the tunnel comes up. When the state is 2, it may report 5 and
 * then fetch test URLs one after another through a local SOCKS proxy. Meanwhile a one-second
 * Handler timer counts the seconds that have passed. The first response reports 2, while running
 * out of time stops the VPN and reports failure. The timer, the request callbacks and getState all
 * share tryConnecting, tryTime and connectTime, and startTimer resets the counters before
 * connectWebSite reads them.
 */
package com.ft.login.activity.helper

import android.content.Context
import android.os.Build
import android.os.Handler
import android.util.Log
import com.ft.login.R
import com.ft.login.activity.MemberApi
import com.ft.login.api.ApiProxy
import com.ft.login.bean.BaseJsonResponse
import com.github.shadowsocks.utils.LogUtil
import com.github.shadowsocks.utils.LogUtils
import com.github.shadowsocks.utils.StringUtils
import com.github.shadowsocks.utils.VpnPreference
import com.dorvanix.vpnconnection.ConnectListener
import com.dorvanix.vpnconnection.VpnConnectedManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jetbrains.anko.runOnUiThread
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Date
import java.util.concurrent.TimeUnit

class ConnectHelper(val context: Context, val listener: OnConnectResult?): ConnectListener {

    interface OnConnectResult {
        fun onConnectionStateChanged(state: Int)
        fun onChannelStopped(message: String)
        fun onChannelConnected()
        fun onConnectionFailed(message: String)
    }

    override fun onConnectStateChanged(state: Int) {
        when(state) {
            // States 1 and 3 are passed to the listener unchanged.
            1, 3 -> {
                listener?.onConnectionStateChanged(state)
                LogUtil.e("vpn connect: $state")
            }
            2 -> {
                // VPN 连接成功后进行网络测试
                val urls = getTestConnectionUrls()
                // The test runs only on API 26 or later, with doTest on and at least one URL;
                // until onConnected finishes, the listener sees 5 instead of 2.
                if (Build.VERSION.SDK_INT >= 26 && VpnPreference.doTest && urls.isNotEmpty()) {
                    listener?.onConnectionStateChanged(5)
                    tryConnect(urls)
                }else {
                    listener?.onConnectionStateChanged(2)
                }
                MemberApi.extend_log(context,18,"vpn连接成功")
                LogUtils.loge("开始连接VPN"+StringUtils.getDateString(Date()))
            }
        }
    }
    /**
     * State 4 is reported first in every case; a non-null message is then also delivered through
     * onChannelStopped.
     */
    override fun onConnectStopped(message: String?) {
        listener?.onConnectionStateChanged(4)
        MemberApi.extend_log(context,8,"断开vpn")
        LogUtils.loge("断开VPN"+StringUtils.getDateString(Date()))
        if(message == null){
            listener?.onConnectionStateChanged(4)
        }else{
            listener?.onChannelStopped(message)
        }
    }

    override fun initSuccess() {
        listener?.onChannelConnected()
    }

    private val TAG = "ConnectHelper"

    private val GOOGLE_WEB = "https://www.google.com"

    /**
     * True from tryConnect until onConnected; getState reads it to report 5 instead of 2.
     */
    private var tryConnecting = false
    /**
     * Seconds counted by the timer since startTimer; failed requests stop retrying once it reaches
     * 10.
     */
    private var tryTime = 0
    /**
     * Number of requests made since startTimer; it also picks which URL is tried next.
     */
    private var connectTime = 0
    private val proxyHost = "127.0.0.1"
    private val proxyPort = 1080

    /**
     * Every test request goes through the SOCKS proxy at proxyHost:proxyPort with 3-second call
     * and read timeouts, so a reply shows that traffic passes through that proxy.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .callTimeout(3000L, TimeUnit.MILLISECONDS)
            .readTimeout(3000L, TimeUnit.MILLISECONDS)
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxyHost, proxyPort)))
            .build()
    }

    /**
     * Splits the configured string on "|", so "a|b" gives [a, b]; an empty string gives an empty
     * list, which makes onConnectStateChanged skip the test.
     */
    private fun getTestConnectionUrls(): List<String> {
        return ConfigsHelper.getFqTestUrl().let {
            if (it.isEmpty()) ArrayList() else it.split("|")
        }
    }

    /**
     * The timer is started and the flag set before the worker thread sends its first request.
     */
    fun tryConnect(urls: List<String>) {
        startTimer()
        tryConnecting = true
        Thread {
            connectWebSite(urls)
        }.start()
    }

    fun startTimer() {
        tryTime = 0
        connectTime = 0
        // Ticks once a second; after the tick that makes tryTime 11, no further tick is posted, so
        // counting ends near 11 seconds unless onConnected clears it sooner.
        handler.postDelayed(object : Runnable {
            override fun run() {
                tryTime++
                if (tryTime < 11) {
                    handler.postDelayed(this, 1000)
                }
            }
        }, 1000)
    }

    private fun connectWebSite(testConnectionUrl: List<String>) {
        // The pre-increment makes the first URL tried index 1: with three URLs, the order is
        // urls[1], urls[2], urls[0], urls[1], and so on.
        val url = testConnectionUrl[++connectTime % testConnectionUrl.size]
        Log.e("cc_test", "connectWebSite: connect web site: $url")
        val request = Request.Builder().url(url).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "onFailure: " + e.message)
                // Each failure retries the next URL at once while fewer than 10 ticks have passed;
                // since one request may take up to 3 seconds, the number of attempts varies.
                if (tryTime < 10) {
                    connectWebSite(testConnectionUrl)
                } else {
                    onConnected(false)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                Log.e(TAG, "onResponse: " + response.body)
                // Any HTTP response counts as success, whatever its status code.
                response.close()
                onConnected(true)
            }

        })
    }

    private fun onConnected(isSuccess: Boolean) {
        tryConnecting = false
        // Removes the pending timer tick so tryTime stops advancing.
        handler.removeCallbacksAndMessages(null)

        // OkHttp delivers its callbacks off the UI thread, so stopping the VPN and notifying the
        // listener are moved onto it.
        context.runOnUiThread {
            if (!isSuccess && VpnConnectedManager.getInstance().isRunning()) {
                VpnConnectedManager.getInstance().stop()
            }
            if (isSuccess) {
                listener?.onConnectionStateChanged(2)
            } else {

                listener?.onConnectionFailed(context.getString(R.string.vpn_connect_test_error))
            }

        }

        // Reports 1 or 0 for the current profile's server; with no current profile nothing is
        // sent, and the reply is ignored.
        NodeManager.currentProfile()?.let {
            ApiProxy.reportConnectionState(context, it.server_id, if (isSuccess) 1 else 0, object: ApiProxy.RequestListener<BaseJsonResponse> {
                override fun onSuccess(resp: BaseJsonResponse) {

                }

                override fun onFailed(code: Int, message: String?) {

                }

                override fun onLoginRequired() {

                }

            })
        }
    }

    /**
     * Turns the manager's state 2 into 5 while the reachability test is running, matching what the
     * listener was told.
     */
    fun getState(): Int {
        val curState = VpnConnectedManager.getInstance().getConnectionState()
        if (curState == 2 && tryConnecting)
            return 5
        return curState
    }
    private val handler = Handler()
}
