/*
 * A GET with no params and no body, built from a url, a tag and headers.
 */
package com.ft.login.http.request;

import com.ft.login.http.HttpConstant;

import java.util.Map;

import okhttp3.RequestBody;

public class GetRequest extends BaseRequest {

    public GetRequest(String url, Object tag, Map<String, String> headers) {
        super(HttpConstant.Method.GET, url, tag, null, headers);
    }

    @Override
    protected RequestBody buildRequestBody() {
        // OkHttp rejects a GET that carries a body.
        return null;
    }
}
