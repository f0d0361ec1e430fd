package com.ft.login.http.callback;

import android.content.Context;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Callbacks of a RequestCall: parseResponse runs on the OkHttp thread, the others on the main
 * thread.
 */
public abstract class BaseCallback<T> {
    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public void onBefore(Request request) {
    }

    public abstract T parseResponse(Response response) throws Exception;

    public abstract void onSuccess(T response, Headers headers);

    public void onError(Exception e) {
    }

    public void onAfter() {
    }

    public void inProgress(long progress, long total) {
    }
}
