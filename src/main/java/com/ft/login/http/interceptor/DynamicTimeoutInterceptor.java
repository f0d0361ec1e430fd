/*
 * Raises a request's write and read timeouts to 60 s when its body is multipart, and leaves every
 * other request at the client's settings.
 */
package com.ft.login.http.interceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Gives multipart uploads longer write and read timeouts than the client's 20 s.
 */
public class DynamicTimeoutInterceptor implements Interceptor {
    private static final int UPLOAD_TIMEOUT_SECONDS = 60;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.body() instanceof MultipartBody) {
            // withWriteTimeout and withReadTimeout return a new chain instead of changing this
            // one, so proceed must use the reassigned chain. OkHttp allows such changes only in an
            // application interceptor.
            chain = chain.withWriteTimeout(UPLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .withReadTimeout(UPLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
        return chain.proceed(request);
    }
}
