/*
 * Fluent builder for GET calls: each setter stores a value and returns the builder, and the build
 * methods turn the stored url, tag, headers and loading flag into a RequestCall around a
 * GetRequest.
 */
package com.ft.login.http.builder;

import android.content.Context;

import com.ft.login.http.request.GetRequest;
import com.ft.login.http.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

public class GetBuilder extends BaseRequestBuilder {

    public GetBuilder(Context context) {
        super(context);
    }

    @Override
    public GetBuilder url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public GetBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * data is sent as the query string, e.g. "a=1&b=2".
     */
    @Override
    public RequestCall buildStringRequest(String data) {
        return new RequestCall(context, new GetRequest(url + "?" + data, tag, headers), showLoadingDialog, false);
    }

    @Override
    public RequestCall buildRequestCall() {
        return new RequestCall(context, new GetRequest(url, tag, headers), showLoadingDialog, false);
    }

    @Override
    public GetBuilder addHeader(String key, String val) {
        // The map is created on first use; a LinkedHashMap keeps headers in insertion order, and a
        // repeated key keeps only its last value.
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return this;
    }

    @Override
    public GetBuilder setHeaders(Map<String, String> headers) {
        // Replaces the whole map, dropping headers added before; later addHeader calls write into
        // the map passed here.
        this.headers = headers;
        return this;
    }

    @Override
    public GetBuilder showLoadingDialog(boolean showLoadingDialog) {
        this.showLoadingDialog = showLoadingDialog;
        return this;
    }
}
