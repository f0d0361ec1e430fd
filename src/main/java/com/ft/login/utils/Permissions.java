package com.ft.login.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

public class Permissions {

    /**
     * True when the app may already run a VPN. Otherwise the system consent screen is started
     * and its result comes to the activity's onActivityResult under requestCode.
     */
    public static boolean hasVpnPermission(Activity activity, int requestCode) {
        Intent intent = VpnService.prepare(activity);
        if (intent == null) {
            return true;
        }
        activity.startActivityForResult(intent, requestCode);
        return false;
    }
}
