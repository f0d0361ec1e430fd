package com.github.shadowsocks.database;

import com.ft.login.bean.ServerInfoData;

/** One stored node; host holds the server's encrypted IP as the API sends it. */
public class Profile {
    public int id;
    public String name = "";
    public int server_id;
    public String host = "";
    public int default_server;
    public String server_region = "";
    public String country_icon = "";

    public void setServerInfo(ServerInfoData data) {
        name = data.getServer_name();
        server_id = data.getServer_id();
        host = data.getServer_ip();
        default_server = data.getDefault_server();
        server_region = data.getServer_region();
        country_icon = data.getCountry_icon();
    }

    /** Takes over an older row's own settings; a Profile keeps none (routing and app lists live in VpnPreference). */
    public void extendProfile(Profile old) {
    }
}
