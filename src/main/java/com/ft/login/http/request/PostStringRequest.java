/*
 * Both constructors store the content. The shorter one fixes the method to POST, while the longer
 * one lets OtherRequestBuilder pass PUT, DELETE and other methods.
 */
package com.ft.login.http.request;

import com.ft.login.http.HttpConstant;

import java.util.Map;

import okhttp3.RequestBody;

/**
 * Sends content as a plain text body, as given (a null content sends no body).
 */
public class PostStringRequest extends BaseRequest {
    private final String content;

    public PostStringRequest(String url, Object tag, String content, Map<String, String> headers) {
        this(HttpConstant.Method.POST, url, tag, content, headers);
    }

    public PostStringRequest(String method, String url, Object tag, String content, Map<String, String> headers) {
        super(method, url, tag, null, headers);
        this.content = content;
    }

    @Override
    protected RequestBody buildRequestBody() {
        // Content is sent unencoded as MEDIA_TYPE_PLAIN; an empty string gives a zero-length body,
        // which still counts as a body for OkHttp.
        return content == null ? null : RequestBody.create(HttpConstant.MEDIA_TYPE_PLAIN, content);
    }
}
