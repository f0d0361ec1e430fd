/*
 * Holds one request's parts and turns them into an OkHttp Request. buildRequest sets the url and
 * tag, copies each header, then asks the subclass for its body through buildRequestBody.
 */
package com.ft.login.http.request;

import com.ft.login.http.callback.BaseCallback;

import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One request's method, url, tag, params and headers; subclasses give the body.
 */
public abstract class BaseRequest {
    protected final String method;
    protected final String url;
    protected final Object tag;
    /**
     * Unlike the other fields, params is not final; GetRequest and PostStringRequest both pass
     * null.
     */
    protected Map<String, String> params;
    protected final Map<String, String> headers;

    protected BaseRequest(String method, String url, Object tag, Map<String, String> params, Map<String, String> headers) {
        this.method = method;
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
    }

    protected abstract RequestBody buildRequestBody();

    public Request buildRequest(BaseCallback callback, boolean callbackUploadProgress) {
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        // OkHttp checks the method against the body here: GET and HEAD must have none, while POST,
        // PUT and PATCH need one, otherwise it throws IllegalArgumentException.
        return builder.method(method, buildRequestBody()).build();
    }
}
