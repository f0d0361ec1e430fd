/*
 * Wraps one BaseRequest and sends it asynchronously through OkHttp. Callers may set timeouts
 * first; execute then builds the Request, chooses either the shared client or a copy with custom
 * timeouts, and enqueues the call. An optional loading dialog stays up until a response or failure
 * arrives. Responses are parsed on OkHttp's callback thread, and the result goes to the
 * BaseCallback through HttpSend's handler, with onAfter following each onError or onSuccess.
 * Timeouts must be set before execute, and cancel has no effect until execute has created the
 * call.
 */
package com.ft.login.http.request;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

import com.ft.login.http.HttpSend;
import com.ft.login.http.callback.BaseCallback;
import com.ft.login.utils.ReplaceDomainHelper;
import com.ft.login.view.LoadingDialog;
import com.github.shadowsocks.utils.NetWorkUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class RequestCall {

    private final String LOG_TAG = "HttpRequest";

    private Call call;

    /**
     * Per-call client, built only when at least one timeout has been set.
     */
    private OkHttpClient clone;

    private Request request;

    private final BaseRequest baseRequest;

    /**
     * Timeouts are in seconds; zero or less means the value is not set.
     */
    private long readTimeOut;

    private long writeTimeOut;

    private long connTimeOut;

    private boolean showLoadingDialog = false;

    private final boolean callbackUploadProgress;

    private LoadingDialog loadingDialog;

    private BaseCallback callback;

    private final Context context;

    public RequestCall(Context context, BaseRequest request, boolean showLoadingDialog, boolean callbackUploadProgress) {
        this.context = context;
        this.baseRequest = request;
        this.showLoadingDialog = showLoadingDialog;
        this.callbackUploadProgress = callbackUploadProgress;
    }

    public RequestCall connTimeOut(long time) {
        this.connTimeOut = time;
        return this;
    }

    public RequestCall readTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return this;
    }

    public RequestCall writeTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return this;
    }

    /**
     * Before execute, call is still null, so nothing is cancelled.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    public Request getRequest() {
        return request;
    }

    public Call getCall() {
        return call;
    }

    public void execute(BaseCallback callback) {
        this.callback = callback;
        if (null != this.callback) {
            this.callback.setContext(context);
        }
        // The callback and the upload-progress flag are passed to the request builder, which is
        // where progress reporting is wired in.
        request = baseRequest.buildRequest(callback, callbackUploadProgress);

        // If no timeout is set, the shared client is reused. If any is set, the unset ones default
        // to 20 seconds; for example, readTimeOut(60) alone gives read 60, write 20 and connect
        // 20.
        if (readTimeOut <= 0 && writeTimeOut <= 0 && connTimeOut <= 0) {
            call = HttpSend.getInstance().getOkHttpClient().newCall(request);
        } else {
            readTimeOut = readTimeOut > 0?readTimeOut:20L;
            writeTimeOut = writeTimeOut > 0?writeTimeOut:20L;
            connTimeOut = connTimeOut > 0?connTimeOut:20L;

            // newBuilder starts from the shared client, so its other settings carry over to the
            // copy.
            OkHttpClient.Builder builder = HttpSend.getInstance().getOkHttpClient().newBuilder()
                    .readTimeout(readTimeOut, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeOut, TimeUnit.SECONDS)
                    .connectTimeout(connTimeOut, TimeUnit.SECONDS);
            clone = builder.build();
            call = clone.newCall(request);
        }

        okhttpExecute();
    }

    private void okhttpExecute() {
        // onBefore runs on the thread that called execute, before the dialog is shown and the call
        // is enqueued.
        if (null != callback)
            callback.onBefore(request);

        if (showLoadingDialog) {
            loadingDialog = new LoadingDialog(context);
            // The dialog cannot be dismissed with back, and the key listener consumes only the
            // search key.
            loadingDialog.setCancelable(false);
            loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_SEARCH;// swallow the search key
                }
            });
            loadingDialog.show();
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(showLoadingDialog && null != loadingDialog){
                    dismissDialog();
                }
                // On a transport failure while the device reports a network connection,
                // getClientStaticRequest on the domain helper is called before the error is
                // reported.
                if(NetWorkUtils.isConnected(context)){
                    ReplaceDomainHelper.Companion.getInstance().getClientStaticRequest();
                }
                sendFailResultCallback(e, callback);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if(showLoadingDialog && null != loadingDialog){
                    dismissDialog();
                }
                // A non-2xx response is reported as an error whose message is the response body
                // text, or "error" if the body cannot be read.
                if (!response.isSuccessful()) {
                    Log.e(LOG_TAG, "Request[" + request.url() + "]failed, response code:" + response.code());
                    try {
                        sendFailResultCallback(new RuntimeException(response.body().string()), callback);
                    } catch (IOException e) {
                        sendFailResultCallback(new RuntimeException("error"), callback);
                    }
                    return;
                }

                if (callback != null) {
                    try {
                        // Parsing runs on the OkHttp thread, and any exception it throws is
                        // delivered as onError. Only String and JSONObject results are logged with
                        // their content; any other type logs null.
                        Object object = callback.parseResponse(response);
                        String logStr = null;
                        if (object instanceof String) {
                            logStr = (String)object;
                        } else if (object instanceof JSONObject) {
                            logStr = object.toString();
                        }
                        Log.i(LOG_TAG, "Request[" + request.url() + "]success, response:" + logStr);
                        sendSuccessResultCallback(object, callback, response);
                    } catch (Exception e) {
                        sendFailResultCallback(e, callback);
                    }

                } else {
                    // With no callback the response is closed here so its connection is released.
                    response.close();
                }
            }
        });

    }
    

    private void sendFailResultCallback(final Exception e, final BaseCallback callback) {
        if (callback == null)
        	return;
        // Posting to HttpSend's handler moves onError and onAfter off the OkHttp thread onto the
        // handler's thread.
        HttpSend.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
                callback.onAfter();
            }
        });
    }

    private void sendSuccessResultCallback(final Object object, final BaseCallback callback,
                                           final Response response) {
        if (callback == null) return;
        HttpSend.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(object, response.headers());
                callback.onAfter();
            }
        });
    }

    /*
     * 取消Loading弹窗
     */
    public void dismissDialog() {
        // Clearing both the dialog and showLoadingDialog makes a second dismiss a no-op.
        if (loadingDialog != null && context!=null) {
            loadingDialog.dismiss();
            loadingDialog = null;
            showLoadingDialog = false;
        }
    }
}
