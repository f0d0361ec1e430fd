package com.ft.login.bean

/**
 * The common reply with its payload; data is null when the server sends none.
 */
open class BaseDataResponse<T> : BaseJsonResponse() {
    var data: T? = null
}
