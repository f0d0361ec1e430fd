/*
 * Builds RequestCalls around a PostStringRequest that carries the method stored by method()
 * instead of POST. Setters return the builder for chaining. The stored method goes unchanged into
 * the request, so it has to be set before building.
 */
package com.ft.login.http.builder;

import android.content.Context;

import com.ft.login.http.HttpConstant;
import com.ft.login.http.request.PostStringRequest;
import com.ft.login.http.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PUT, HEAD, DELETE or PATCH with a plain text body (HEAD sends none).
 */
public class OtherRequestBuilder extends BaseRequestBuilder {
    private String method;

    public OtherRequestBuilder(Context context) {
        super(context);
    }

    public OtherRequestBuilder method(String method) {
        this.method = method;
        return this;
    }

    @Override
    public OtherRequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public OtherRequestBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public RequestCall buildStringRequest(String data) {
        return new RequestCall(context, new PostStringRequest(method, url, tag, data, headers), showLoadingDialog, false);
    }

    @Override
    public RequestCall buildRequestCall() {
        // OkHttp forbids a body on HEAD and requires one on PUT and PATCH, so HEAD gets null,
        // which means no body, and every other method gets an empty text body.
        return buildStringRequest(HttpConstant.Method.HEAD.equals(method) ? null : "");
    }

    @Override
    public OtherRequestBuilder addHeader(String key, String val) {
        // Created on first use and kept in insertion order; a repeated key keeps its last value.
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return this;
    }

    @Override
    public OtherRequestBuilder setHeaders(Map<String, String> headers) {
        // Replaces the whole header map, including anything addHeader already put there.
        this.headers = headers;
        return this;
    }

    @Override
    public OtherRequestBuilder showLoadingDialog(boolean showLoadingDialog) {
        this.showLoadingDialog = showLoadingDialog;
        return this;
    }
}
