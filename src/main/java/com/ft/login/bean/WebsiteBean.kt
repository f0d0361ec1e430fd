/*
 * Pairs a website URL with an icon URL and a package name.
 */
package com.ft.login.bean

class WebsiteBean(
    val icon_url: String,
    val package_name: String,
    val website_url: String
)
