/*
 * Base response carrying a numeric status code and message text.
 */
package com.ft.login.bean

open class BaseJsonResponse {
    var status_code = 0
    var message: String = ""
}
