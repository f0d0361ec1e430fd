package com.ft.login.utils;

import com.github.shadowsocks.utils.Constants;

public class ChannelUtil {
    /** Channel type of builds handed out through user groups. */
    private static final String USER_GROUP_CHANNEL = "2";

    /** Whether this build is handed out through user groups, which point at the official site. */
    public static boolean isUserGroupEnabled() {
        return USER_GROUP_CHANNEL.equals(Constants.CHANNEL_TYPE);
    }
}
