/*
 * Each public event method packs its fields into an ordered map. send then appends stat_type and
 * the user id, and report posts the map through the MoneyBox string builder and runs it with a
 * callback. The callback does nothing on success and writes failures to the log.
 */
package com.ft.login.stat;

import android.content.Context;

import com.ft.login.api.ApiProxy;
import com.ft.login.bean.BaseJsonResponse;
import com.ft.login.http.HttpSend;
import com.ft.login.http.callback.MoneyBoxCallback;
import com.github.shadowsocks.utils.Constants;
import com.github.shadowsocks.utils.LogUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;

/**
 * Usage stats, sent to {@code <URL_CGI2>/stat} with stat_type launch, connect or pay. The reply
 * is only logged.
 */
public class Stat {
    private static final String TAG = "Stat";

    public static void launch(Context context) {
        send(context, "launch", new LinkedHashMap<>());
    }

    /**
     * result 0 connected, 1 failed; durationMs from the tap to that result; serverIp as
     * Utils.ipv4ToInt32 packs it.
     */
    public static void connect(Context context, boolean userSelectedNode, int result, long durationMs, int serverIp) {
        Map<String, Object> info = new LinkedHashMap<>();
        // Sent as 1 or 0 rather than as a boolean.
        info.put("user_selected", userSelectedNode ? 1 : 0);
        info.put("result", result);
        info.put("duration", durationMs);
        info.put("server_ip", serverIp);
        send(context, "connect", info);
    }

    public static void pay(Context context, PayStatData data) {
        Map<String, Object> info = new LinkedHashMap<>();
        // Prices go as strings and discount as an int, exactly as PayStatData holds them.
        info.put("days", data.getDays());
        info.put("old_price", data.getOldPrice());
        info.put("price", data.getPrice());
        info.put("discount", data.getDiscount());
        info.put("pay_way", data.getPayWay());
        send(context, "pay", info);
    }

    private static void send(Context context, String type, Map<String, Object> info) {
        // Written into the caller's map after the event fields, since every caller passes a
        // LinkedHashMap; launch ends up with only stat_type and user_id.
        info.put("stat_type", type);
        info.put("user_id", ApiProxy.INSTANCE.getUserId());
        report(context, "/stat", info);
    }

    /** Posts one report to {@code <URL_CGI2><action>}; the reply is only logged. */
    public static void report(Context context, String action, Map<String, Object> info) {
        // Each report is a separate request built from scratch, and action also serves as the
        // label in the log lines below.
        HttpSend.postStringForMoneyBox(context)
                .url(Constants.URL_CGI2)
                .action(action)
                .addInfoMap(info)
                .buildRequestCall()
                .execute(new MoneyBoxCallback<BaseJsonResponse>() {
                    @Override
                    public void onServerHandleSuccess(BaseJsonResponse response, Headers headers) {
                    }

                    @Override
                    public void onServerHandleFail(int statusCode, String message, BaseJsonResponse data) {
                        // The server answered but refused the report; its status code and message
                        // are logged.
                        LogUtil.e(TAG, action + " refused: " + statusCode + " " + message);
                    }

                    @Override
                    public void onError(Exception e) {
                        // Logged together with the action, so the failing report type can be told
                        // apart.
                        LogUtil.e(TAG, action + " not sent: " + e);
                    }
                });
    }
}
