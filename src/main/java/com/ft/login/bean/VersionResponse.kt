/*
 * Common reply whose data field holds one VersionData, or null.
 */
package com.ft.login.bean

class VersionResponse : BaseDataResponse<VersionData>()
