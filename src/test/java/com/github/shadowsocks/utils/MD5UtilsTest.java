/*
 * Checks the string that signing starts from, and that signed requests reach the local server with
 * their text intact, both URL-encoded and raw.
 */
package com.github.shadowsocks.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ft.login.TestBase;
import com.ft.login.activity.MemberApi;
import com.ft.login.api.ApiProxy;
import com.ft.login.bean.BaseJsonResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class MD5UtilsTest extends TestBase {

    @Test
    public void theSignOverTheParamsIsWhatTheServerChecks() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("timestamp", 5);
        params.put("gone", null);
        params.put("a", "x y");
        params.put("B", "+");
        // Keys sort by char code, so B comes before a and timestamp. The null entry is dropped and
        // values stay unencoded, as in the server's signOf.
        assertEquals("B=+&a=x y&timestamp=5", StringUtils.getParamSrc(params));

        logIn();
        String advise = "x+y=z & 中文 100%";
        Reply<BaseJsonResponse> feedback = new Reply<>();
        ApiProxy.INSTANCE.commitFeedback(app, 3, advise, "me@example.com", null, feedback);
        assertEquals(200, feedback.await().resp.getStatus_code());
        assertEquals(advise, server.feedbacks.get(0).get("advise"));

        // extend_log is a raw endpoint on the server: its body is not URL-decoded, and the sign
        // covers the text before &sign=.
        MemberApi.extend_log(app, 3, "打开 APP");
        assertTrue("the raw body's sign is accepted", runUntil(() -> !server.logs.isEmpty()));
        assertEquals("打开 APP", server.logs.get(0).get("desc"));
    }
}
