/*
 * Common reply whose data field holds one ADData, or null.
 */
package com.ft.login.bean

class BannerAdResponse : BaseDataResponse<ADData>()
