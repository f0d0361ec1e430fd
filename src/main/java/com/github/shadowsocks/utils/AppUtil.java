package com.github.shadowsocks.utils;

import android.content.Context;
import com.ft.login.stat.Stat;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppUtil {
    /** Reports one app event to {@code <URL_CGI2>/statistical_event}; the reply is not used. */
    public static void statisticalEvent(Context context, String userId, String eventId) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("user_id", userId);
        info.put("event_id", eventId);
        Stat.report(context, "/statistical_event", info);
    }
}
