package com.ft.login.activity;

import android.content.Context;

import com.ft.login.api.ApiProxy;
import com.ft.login.bean.BaseJsonResponse;
import com.ft.login.http.HttpSend;
import com.ft.login.http.callback.MoneyBoxCallback;
import com.github.shadowsocks.utils.Constants;
import com.github.shadowsocks.utils.LogUtil;

import okhttp3.Headers;

public class MemberApi {
    private static final String TAG = "MemberApi";

    /**
     * Logs a user action to {@code <URL_CGI2>/extend_log}, e.g. type 3 "打开APP"; the reply is only
     * logged.
     */
    public static void extend_log(Context context, int type, String desc) {
        HttpSend.postStringForMoneyBox(context)
                .url(Constants.URL_CGI2)
                .action("/extend_log")
                .addInfoMapParam("user_id", ApiProxy.INSTANCE.getUserId())
                .addInfoMapParam("type", type)
                .addInfoMapParam("desc", desc)
                .buildRequestCall()
                .execute(new MoneyBoxCallback<BaseJsonResponse>() {
                    @Override
                    public void onServerHandleSuccess(BaseJsonResponse response, Headers headers) {
                    }

                    @Override
                    public void onServerHandleFail(int statusCode, String message, BaseJsonResponse data) {
                        LogUtil.e(TAG, "extend_log refused: " + statusCode + " " + message);
                    }

                    @Override
                    public void onError(Exception e) {
                        LogUtil.e(TAG, "extend_log not sent: " + e);
                    }
                });
    }
}
