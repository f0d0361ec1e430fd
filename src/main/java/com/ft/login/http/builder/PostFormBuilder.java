/*
 * Builds POST calls. buildRequestCall sends the inherited params as a form through
 * PostFormRequest, while buildStringRequest sends raw text instead. Setters return the builder for
 * chaining.
 */
package com.ft.login.http.builder;

import android.content.Context;

import com.ft.login.http.request.PostFormRequest;
import com.ft.login.http.request.PostStringRequest;
import com.ft.login.http.request.RequestCall;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class PostFormBuilder extends BaseRequestBuilder {

    public PostFormBuilder(Context context) {
        super(context);
    }

    @Override
    public PostFormBuilder url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public PostFormBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public RequestCall buildStringRequest(String data) {
        // Ignores params; data becomes a text/plain POST body, and since OkHttp needs a body for
        // POST it must not be null.
        return new RequestCall(context, new PostStringRequest(url, tag, data, headers), showLoadingDialog, false);
    }

    @Override
    public RequestCall buildRequestCall() {
        // Params come from the base builder, because this class has no setter of its own for them.
        return new RequestCall(context, new PostFormRequest(url, tag, params, null, headers), showLoadingDialog, false);
    }

    @Override
    public PostFormBuilder addHeader(String key, String val) {
        // Created on first use and kept in insertion order; a repeated key keeps its last value.
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return this;
    }

    @Override
    public PostFormBuilder setHeaders(Map<String, String> headers) {
        // Replaces any headers added so far.
        this.headers = headers;
        return this;
    }

    @Override
    public PostFormBuilder showLoadingDialog(boolean showLoadingDialog) {
        this.showLoadingDialog = showLoadingDialog;
        return this;
    }

    /** One multipart file part: field name, file name and the file. */
    public static class FileInfo {
        public String name;
        public String filename;
        public File file;
    }
}
