package com.ft.login.activity;

import android.content.Context;
import com.ft.login.api.ApiProxy;
import com.ft.login.stat.Stat;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemberApi {
    /**
     * Logs a user action to {@code <URL_CGI2>/extend_log}, e.g. type 3 "打开APP"; the reply is only
     * logged.
     */
    public static void extend_log(Context context, int type, String desc) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("user_id", ApiProxy.INSTANCE.getUserId());
        info.put("type", type);
        info.put("desc", desc);
        Stat.report(context, "/extend_log", info);
    }
}
