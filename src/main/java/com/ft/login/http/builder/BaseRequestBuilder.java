/*
 * Fluent base for building HTTP request calls. Subclasses store the url, tag, headers and
 * loading-dialog flag and turn them into a RequestCall. addCommonParams fills infoMap with app,
 * device and time fields before a subclass serializes it. It never replaces an entry that already
 * holds a value, so a caller can override any common field by setting it first, and
 * addCommonParams has to run after the caller's own values are in place.
 */
package com.ft.login.http.builder;

import android.content.Context;
import android.os.Build;

import com.ft.login.http.request.RequestCall;
import com.ft.login.utils.UdidHelper;
import com.github.shadowsocks.utils.Constants;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequestBuilder {
    protected Context context;
    protected Map<String, String> headers;
    protected Map<String, String> params;
    protected Map<String, Object> infoMap;
    protected boolean showLoadingDialog;
    protected String url;
    protected Object tag;

    public BaseRequestBuilder(Context context) {
        this.context = context;
    }

    public abstract BaseRequestBuilder url(String url);

    public abstract BaseRequestBuilder tag(Object tag);

    public abstract RequestCall buildStringRequest(String data);


    public abstract RequestCall buildRequestCall();

    public abstract BaseRequestBuilder addHeader(String key, String val);

    public abstract BaseRequestBuilder setHeaders(Map<String, String> headers);

    public abstract BaseRequestBuilder showLoadingDialog(boolean showLoadingDialog);

    /**
     * Creates a HashMap when no infoMap exists yet. Only "platform" is stored as an Integer (1);
     * every other field is a String. The timestamp is whole seconds, so 12345678 ms becomes
     * "12345".
     */
    public void addCommonParams() {
        if (infoMap == null) {
            infoMap = new HashMap<>();
        }

        // A caller-supplied platform must be an Integer, or this cast throws ClassCastException.
        Integer platform = (Integer) infoMap.get("platform");
        if (platform == null) {
            infoMap.put("platform", 1);
        }

        addStringInfoMap("app_name", Constants.APP_NAME);
        addStringInfoMap("app_version", "040305");
        addStringInfoMap("device_id", Constants.UUID);
        addStringInfoMap("udid", UdidHelper.INSTANCE.getUdid());
        addStringInfoMap("channel_type", Constants.CHANNEL_TYPE);
        addStringInfoMap("vendor", Build.BRAND);
        addStringInfoMap("device_name", Build.MODEL);
        addStringInfoMap("extend_source", Constants.EXTEND_SOURCE);
        addStringInfoMap("timestamp", Long.toString(System.currentTimeMillis() / 1000));
        // The language follows EXTEND_SOURCE, but like every other field here it only fills a lang
        // the caller has not already set.
        if (Constants.EXTEND_SOURCE.equals("41") || Constants.EXTEND_SOURCE.equals("73")) {
            addStringInfoMap("lang", "en");
        } else {
            addStringInfoMap("lang", "zh-hk");
        }
    }

    /**
     * Put-if-absent: a key mapped to null counts as absent and is filled. A non-String value under
     * the key makes the cast throw.
     */
    private void addStringInfoMap(String key, String value) {
        String old = (String) infoMap.get(key);
        if (old == null) {
            infoMap.put(key, value);
        }
    }
}
