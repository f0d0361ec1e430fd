/*
 * App-wide settings: API base URLs, request constants, crypto and sign keys, and the current user
 * info. URL_CGI2 is computed once when the class loads. Reassigning URL_SERVER_PROXY later leaves
 * URL_CGI2 and URL_CGI1 unchanged unless they are reassigned too.
 */
package com.github.shadowsocks.utils;

import com.ft.login.bean.SfUserInfoData;

public class Constants {
    public static String URL_SERVER_PROXY = "http://127.0.0.1:8360";
    public static String URL_CGI2 = URL_SERVER_PROXY + "/api/v2";
    public static String URL_CGI1 = URL_CGI2;
    public static final String APP_NAME = "bluerabbit";
    public static final String EXTEND_SOURCE = "1";
    public static final String CHANNEL_TYPE = "1";
    public static String UUID;
    public static final String aeskey = "a1i7z9g9m8a1f3s3";
    public static final String aesiv = "h8g7f6e5d4c3b2a1";
    public static final String uuidkey = "local-uuid-key";
    public static final String SIGN_KEY = "local-sign-key";
    public static SfUserInfoData SF_USER_INFO_DATA;

    public static class ReplaceDomain {
        public static final String apiDomain = "api_domain";
    }
}
