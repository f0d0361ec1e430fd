/*
 * Builds plain text POST calls. Setters store the url, tag, headers and loading flag and return
 * the builder, and both build methods end in a PostStringRequest.
 */
package com.ft.login.http.builder;

import android.content.Context;

import com.ft.login.http.request.PostStringRequest;
import com.ft.login.http.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

public class PostStringBuilder extends BaseRequestBuilder {

    public PostStringBuilder(Context context) {
        super(context);
    }

    @Override
    public PostStringBuilder url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public PostStringBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public RequestCall buildStringRequest(String data) {
        // OkHttp needs a body for POST, so data must not be null; an empty string is accepted.
        return new RequestCall(context, new PostStringRequest(url, tag, data, headers), showLoadingDialog, false);
    }

    /**
     * Posts an empty body.
     */
    @Override
    public RequestCall buildRequestCall() {
        // Goes through buildStringRequest so the headers and the loading flag apply the same way.
        return buildStringRequest("");
    }

    @Override
    public PostStringBuilder addHeader(String key, String val) {
        // Created on first use and kept in insertion order; a repeated key keeps its last value.
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return this;
    }

    @Override
    public PostStringBuilder setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    @Override
    public PostStringBuilder showLoadingDialog(boolean showLoadingDialog) {
        this.showLoadingDialog = showLoadingDialog;
        return this;
    }
}
