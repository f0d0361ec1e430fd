/*
 * Builds a GET RequestCall, appending the infoMap entries and params to the URL as a query string
 * after addCommonParams runs. Keys are appended as they are; only values are URL-encoded, as
 * UTF-8.
 */
package com.ft.login.http.builder

import android.content.Context
import com.ft.login.http.request.GetRequest
import com.ft.login.http.request.RequestCall
import java.net.URLEncoder

class GetBusinessRequestBuilder(context: Context) : GetBuilder(context) {
    override fun buildRequestCall(): RequestCall {
        addCommonParams()

        // A query is added only when params is non-null; otherwise the url is used unchanged.
        if(params != null) {
            val sb = StringBuilder()
            sb.append(url + "?")

            if (infoMap != null && !infoMap.isEmpty()) {
                for (key in infoMap.keys) {
                    sb.append(key).append("=").append(URLEncoder.encode(infoMap[key].toString(), "UTF-8")).append("&")
                }
            }

            if (params != null && !params.isEmpty()) {
                for (key in params.keys) {
                    sb.append(key).append("=").append(URLEncoder.encode(params[key].toString(), "UTF-8")).append("&")
                }
            }

            // Drops the trailing '&', or the '?' when both maps are empty; for example url "a"
            // with params {x=1} becomes "a?x=1".
            sb.deleteCharAt(sb.length - 1)
            url = sb.toString()
        }

        return RequestCall(context, GetRequest(url, tag, headers), showLoadingDialog, false)
    }

}
