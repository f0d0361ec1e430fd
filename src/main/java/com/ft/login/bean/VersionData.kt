/*
 * Holds an app version record. Every field has a default and is mutable, so an instance can be
 * built empty and filled in later.
 */
package com.ft.login.bean

data class VersionData(
    var app_name: String = "",
    var app_version: String = "",
    var attach: String = "",
    var download_type: Int = 0,
    var download_url: String = "",
    var id: Int = 0,
    var mandatory_upgrade: Int = 0,
    var market_url: String = "",
    var option_version: String = "",
    var platform: Int = 0,
    var title: String = "",
    var top_version: String = ""
)
