/*
 * Shared constants for the HTTP layer: OkHttp media types for bodies and the method names that the
 * request classes hand to OkHttp.
 */
package com.ft.login.http;

import okhttp3.MediaType;

public class HttpConstant {
    public static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");
    /**
     * PostStringRequest tags every text body it sends with this type.
     */
    public static final MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain;charset=utf-8");

    public static class Method {
        public static final String GET = "GET";
        public static final String POST = "POST";
        public static final String PUT = "PUT";
        public static final String HEAD = "HEAD";
        public static final String DELETE = "DELETE";
        public static final String PATCH = "PATCH";
    }
}
