/*
 * Holds a single file name string, empty by default.
 */
package com.ft.login.bean

class FileData {
    var file_name: String = ""
}
