/*
 * Collects a url, tag, headers, form params and either one file or a list of files, then builds a
 * RequestCall around a PostFileRequest. Every setter returns the builder so calls can be chained.
 */
package com.ft.login.http.builder;

import android.content.Context;

import com.ft.login.http.request.PostFileRequest;
import com.ft.login.http.request.PostStringRequest;
import com.ft.login.http.request.RequestCall;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Multipart upload of one file, or of a list of files when fileList is set.
 */
public class PostFileBuilder extends BaseRequestBuilder {
    private File file;
    /**
     * When set, this takes priority over file in buildRequestCall.
     */
    private List<File> fileList;

    public PostFileBuilder(Context context) {
        super(context);
    }

    public PostFileBuilder file(File file) {
        this.file = file;
        return this;
    }

    public PostFileBuilder fileList(List<File> fileList) {
        this.fileList = fileList;
        return this;
    }

    public PostFileBuilder addParam(String key, String val) {
        // Created on the first addParam; it keeps insertion order, and a repeated key keeps its
        // last value.
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return this;
    }

    @Override
    public PostFileBuilder url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public PostFileBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public RequestCall buildStringRequest(String data) {
        // Sends data as a plain text POST through PostStringRequest; file, fileList and params
        // play no part here.
        return new RequestCall(context, new PostStringRequest(url, tag, data, headers), showLoadingDialog, false);
    }

    @Override
    public RequestCall buildRequestCall() {
        // A non-null fileList wins even if file was also set; otherwise the single file field is
        // used as it stands.
        PostFileRequest request = fileList != null
                ? new PostFileRequest(url, tag, fileList, params, headers)
                : new PostFileRequest(url, tag, file, params, headers);
        return new RequestCall(context, request, showLoadingDialog, false);
    }

    @Override
    public PostFileBuilder addHeader(String key, String val) {
        // Same lazy, insertion-ordered header map as the other builders; setHeaders replaces it
        // outright.
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return this;
    }

    @Override
    public PostFileBuilder setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    @Override
    public PostFileBuilder showLoadingDialog(boolean showLoadingDialog) {
        this.showLoadingDialog = showLoadingDialog;
        return this;
    }
}
