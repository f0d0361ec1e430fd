package com.ft.login.utils;

import com.github.shadowsocks.utils.MD5Utils;

public class AbMd5 {

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String getMD5String(String s) {
        return MD5Utils.md5(s);
    }
}
