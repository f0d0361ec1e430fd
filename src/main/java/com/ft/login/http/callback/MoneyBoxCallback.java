/*
 * Base callback for JSON endpoints whose responses extend BaseJsonResponse. parseResponse uses
 * Gson to deserialize the body into the subclass's type argument. onSuccess then splits on
 * status_code: 200 goes to onServerHandleSuccess, and any other value goes to onServerHandleFail,
 * which by default shows the message as a short toast. On a 200, when ApiProxy reports a positive
 * user id, a token taken from the Authorization response header is stored through the account
 * manager before the subclass is called.
 */
package com.ft.login.http.callback;

import android.text.TextUtils;

import com.ft.login.api.ApiProxy;
import com.ft.login.bean.BaseJsonResponse;
import com.github.shadowsocks.database.DatabaseManager;
import com.github.shadowsocks.utils.LogUtil;
import com.github.shadowsocks.utils.LogUtils;
import com.github.shadowsocks.utils.ToastUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Headers;
import okhttp3.Response;

public abstract class MoneyBoxCallback<T extends BaseJsonResponse> extends BaseCallback<T> {

    public abstract void onServerHandleSuccess(final T response, Headers headers);

    @Override
    public void onSuccess(T response, Headers headers) {
        if (headers != null) {
            // the token itself is kept out of the log
            LogUtils.loge("response-headers：" + (TextUtils.isEmpty(headers.get("Authorization")) ? null : "***"));
        }

        int statusCode = response.getStatus_code();
        if (200 == statusCode) {
            LogUtil.e("hcl", "headers.get(Authorization)==" + (TextUtils.isEmpty(headers.get("Authorization")) ? null : "***"));
            if (!TextUtils.isEmpty(headers.get("Authorization")) && ApiProxy.INSTANCE.getUserId() > 0) {
                // The header must split on spaces into exactly two parts, and the second part is
                // stored: "Bearer abc" stores "abc". Values with any other number of parts are
                // skipped.
                String[] split = headers.get("Authorization").split(" ");
                if (split.length == 2) {
                    LogUtil.e("hcl", "updateAccountToken b==" + DatabaseManager.INSTANCE.getAccountManager().updateAccountToken(split[1]));
                }
            }

            onServerHandleSuccess(response, headers);
        } else {
            String statusMessage = response.getMessage();
            onServerHandleFail(statusCode, statusMessage, response);
        }
    }


    @Override
    public T parseResponse(Response response) throws IOException {
        String resultStr = response.body().string();
        Gson gson = new Gson();
        // The type argument is read from the direct generic superclass, so the concrete callback
        // has to extend MoneyBoxCallback<SomeResponse> itself. With an indirect subclass or a raw
        // type, the ParameterizedType cast fails.
        Type superclass = getClass().getGenericSuperclass();
        T data = gson.fromJson(resultStr, ((ParameterizedType) superclass).getActualTypeArguments()[0]);

        return data;
    }


    public void onServerHandleFail(int statusCode, String message, T data) {
        ToastUtils.showShort(message);
    }

}
