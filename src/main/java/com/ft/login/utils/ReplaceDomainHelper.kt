/*
 * Fetches a remote config and uses it to switch the API base URLs held in Constants.
 * getClientStaticRequest enqueues an asynchronous OkHttp GET, and the callback parses the JSON
 * body. It sets URL_SERVER_PROXY, derives URL_CGI2 from it, and stores the domain in preferences
 * when is_replaced is 1. loadingRequest blocks overlapping requests, and isReplaceDomainOneTime
 * blocks every request after a successful parse.
 */
package com.ft.login.utils

import com.ft.login.api.ApiProxy
import com.github.shadowsocks.utils.Constants
import com.github.shadowsocks.utils.LogUtil
import com.github.shadowsocks.utils.SharedPreferencesUtils
import java.io.IOException
import kotlin.LazyThreadSafetyMode
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ReplaceDomainHelper {

    private lateinit var clientStatic: OkHttpClient
    // 主要是为了控制不要向服务器发多余请求
    private var isReplaceDomainOneTime = false
    /**
     * Set before enqueuing and cleared in both callbacks, so a failed request allows a later call
     * to retry.
     */
    private var loadingRequest = false

    companion object {
        /**
         * A single shared instance, created under a lock on first access, so both flags are shared
         * by every caller.
         */
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { ReplaceDomainHelper() }
    }

    init {
        clientStatic = OkHttpClient.Builder()
            .build()
    }

    fun getClientStaticRequest() {
        if (loadingRequest || isReplaceDomainOneTime) {
            return
        }
        loadingRequest = true
        try {
            val request = Request.Builder().run {
                get()
                url("https://config.example/replace_domain.txt")
                build()
            }

            clientStatic.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    LogUtil.e("DomainHelper", "onFailure : $e")
                    loadingRequest = false
                }

                override fun onResponse(call: Call, response: Response) {

                    // Reads the whole body as bytes and turns it into text with ByteUtil.
                    val string = response.body?.bytes().run {
                        ByteUtil.byteToString(this)
                    }

                    // An error reply or a body without these fields is logged, and a later
                    // failure asks again.
                    try {
                        ApiProxy.parseJson(string).run {
                            // These casts throw when a field is missing or has another type; the
                            // catch below absorbs that, leaving isReplaceDomainOneTime false.
                            val domain = this?.get("api_domain") as String
                            val isUsed = this?.get("is_replaced") as Int
                            Constants.URL_SERVER_PROXY = domain
                            // A domain D gives URL_CGI2 as D followed by "/api/v2".
                            Constants.URL_CGI2 = String.format("%s%s", Constants.URL_SERVER_PROXY, "/api/v2")
                            // The base URLs change for this run either way; only is_replaced equal
                            // to 1 saves the domain under Constants.ReplaceDomain.apiDomain.
                            if (isUsed == 1) {
                                SharedPreferencesUtils.getInstance().setPreferenceValue(Constants.ReplaceDomain.apiDomain, domain)
                            }
                        }
                        // Reached only when parsing and both casts succeed.
                        isReplaceDomainOneTime = true
                    } catch (e: Exception) {
                        LogUtil.e("DomainHelper", "onResponse exception e: $e")
                    }
                    // Cleared after a success or a parse failure; after a failure the next call
                    // fetches again.
                    loadingRequest = false
                    LogUtil.e("DomainHelper", "onResponse: $string")
                }
            })
        } catch (e: Exception) {
            // Catches errors thrown while building or enqueuing the request, not errors raised
            // inside the callbacks.
            LogUtil.e("DomainHelper", "clientstatic exception e: $e")
        }
    }
}
