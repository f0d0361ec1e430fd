package com.github.shadowsocks.utils;

import android.content.Context;

import com.ft.login.bean.BaseJsonResponse;
import com.ft.login.http.HttpSend;
import com.ft.login.http.callback.MoneyBoxCallback;

import okhttp3.Headers;

public class AppUtil {
    /** Reports one app event to {@code <URL_CGI2>/statistical_event}; the reply is not used. */
    public static void statisticalEvent(Context context, String userId, String eventId) {
        HttpSend.postStringForMoneyBox(context)
                .url(Constants.URL_CGI2)
                .action("/statistical_event")
                .addInfoMapParam("user_id", userId)
                .addInfoMapParam("event_id", eventId)
                .buildRequestCall()
                .execute(new MoneyBoxCallback<BaseJsonResponse>() {
                    @Override
                    public void onServerHandleSuccess(BaseJsonResponse response, Headers headers) {
                    }

                    @Override
                    public void onServerHandleFail(int statusCode, String message, BaseJsonResponse data) {
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
    }
}
