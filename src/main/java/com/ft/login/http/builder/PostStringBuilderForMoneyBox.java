/*
 * Builds a signed form-style POST. Callers chain url, action, headers and the data and info maps;
 * buildRequestCall then merges chosen dataMap fields into infoMap, adds the common parameters,
 * serializes infoMap with StringUtils.getParamSrc and appends an MD5 signature. buildStringRequest
 * instead posts caller-supplied content with no signing and no common parameters. Builder state is
 * changed in place, so a second buildRequestCall on the same instance appends action to the url
 * again.
 */
package com.ft.login.http.builder;

import android.content.Context;
import android.text.TextUtils;

import com.ft.login.http.request.PostStringRequest;
import com.ft.login.http.request.RequestCall;
import com.github.shadowsocks.utils.CommonUtil;
import com.github.shadowsocks.utils.Constants;
import com.github.shadowsocks.utils.LogUtils;
import com.github.shadowsocks.utils.MD5Utils;
import com.github.shadowsocks.utils.StringUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class PostStringBuilderForMoneyBox extends BaseRequestBuilder {
    private String to;
    private String action;
    private Map<String, Object> dataMap;
    private Map<String, Object> sessionMap;

    public PostStringBuilderForMoneyBox(Context context) {
        super(context);
    }

    @Override
    public PostStringBuilderForMoneyBox url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public PostStringBuilderForMoneyBox tag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public RequestCall buildStringRequest(String content) {
        // Uses url and headers exactly as set: there is no URL_CGI1 fallback, no action suffix and
        // no signature.
        return new RequestCall(context, new PostStringRequest(url, tag, content, headers), showLoadingDialog, false);
    }

    @Override
    public RequestCall buildRequestCall() {
        // An empty url falls back to URL_CGI1 and ignores action; otherwise action, if set, is
        // appended directly to url.
        if (CommonUtil.isEmpty(url)) {
            url = Constants.URL_CGI1;
        } else if (action != null) {
            url = url + action;
        }

        // Only sign, extend_source and cur_version are taken from dataMap; its other entries are
        // not sent. sign and extend_source are put even when null and overwrite earlier infoMap
        // values. A null extend_source is later refilled by addCommonParams, because it treats
        // null as absent. cur_version is copied only when non-empty.
        if (dataMap != null) {
            if (infoMap == null) {
                infoMap = new LinkedHashMap<>();
            }
            infoMap.put("sign", dataMap.get("sign"));
            infoMap.put("extend_source", dataMap.get("extend_source"));
            String curVersion = (String) dataMap.get("cur_version");
            if (curVersion != null && curVersion.length() > 0) {
                infoMap.put("cur_version", curVersion);
            }
        }

        // Has to come after the dataMap merge, so that caller and dataMap values win over the
        // common defaults.
        addCommonParams();
        String srcStr = StringUtils.getParamSrc(this.infoMap);
        // The body is the serialized parameters plus a sign field computed over that exact string.
        // For example, "a=1&b=2" becomes "a=1&b=2&sign=" followed by MD5Utils.sign("a=1&b=2").
        String body = srcStr + "&" + "sign" + "=" + MD5Utils.sign(srcStr);

        LogUtils.loge("PostString请求参数url：" + StringUtils.getDateString(new Date()) + "--------" + url + " 请求参数：" + body);
        if (headers != null) {
            // A missing or empty Authorization header is set to an empty string, so the key is
            // present whenever a headers map exists.
            if (TextUtils.isEmpty(headers.get("Authorization"))) {
                headers.put("Authorization", "");
            }

            // the token itself is kept out of the log
            LogUtils.loge("请求参数headers:Authorization=" + (TextUtils.isEmpty(headers.get("Authorization")) ? "" : "***"));
        }


        return new RequestCall(context, new PostStringRequest(url, tag, body, headers), showLoadingDialog, false);
    }

    @Override
    public PostStringBuilderForMoneyBox addHeader(String key, String val) {
        if (this.headers == null) {
            // Created lazily as a LinkedHashMap, so headers keep the order in which they were
            // added.
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return this;
    }

    @Override
    public PostStringBuilderForMoneyBox setHeaders(Map<String, String> headers) {
        // Keeps the caller's map itself, so later addHeader calls and the Authorization step write
        // into that same map. Passing null discards all headers.
        this.headers = headers;
        return this;
    }

    @Override
    public PostStringBuilderForMoneyBox showLoadingDialog(boolean showLoadingDialog) {
        this.showLoadingDialog = showLoadingDialog;
        return this;
    }

    public PostStringBuilderForMoneyBox to(String to) {
        this.to = to;
        return this;
    }

    public PostStringBuilderForMoneyBox action(String cmd) {
        this.action = cmd;
        return this;
    }

    public PostStringBuilderForMoneyBox addDataMapParam(String key, Object value) {
        if (dataMap == null) {
            dataMap = new LinkedHashMap<>();
        }
        this.dataMap.put(key, value);
        return this;
    }

    /**
     * With no dataMap yet, the given map itself is adopted, so later addDataMapParam calls change
     * the caller's map. Otherwise its entries are copied in and overwrite equal keys.
     */
    public PostStringBuilderForMoneyBox addDataMap(Map<String, Object> map) {
        if (dataMap == null) {
            dataMap = map;
        } else {
            this.dataMap.putAll(map);
        }
        return this;
    }


    /**
     * Replaces any earlier data entries; null means no dataMap fields are merged at build time.
     */
    public PostStringBuilderForMoneyBox setDataMap(Map<String, Object> map) {
        this.dataMap = map;
        return this;
    }


    public PostStringBuilderForMoneyBox addInfoMapParam(String key, Object value) {
        if (infoMap == null) {
            infoMap = new LinkedHashMap<>();
        }
        this.infoMap.put(key, value);
        return this;
    }

    /**
     * Same adoption rule as addDataMap: an adopted map is also written to by addCommonParams and
     * the dataMap merge.
     */
    public PostStringBuilderForMoneyBox addInfoMap(Map<String, Object> map) {
        if (infoMap == null) {
            infoMap = map;
        } else {
            this.infoMap.putAll(map);
        }

        return this;
    }


    /**
     * Replaces all earlier info entries; with null, the build starts from an empty map filled only
     * by the merge and the common parameters.
     */
    public PostStringBuilderForMoneyBox setInfoMap(Map<String, Object> map) {
        this.infoMap = map;
        return this;
    }
}
