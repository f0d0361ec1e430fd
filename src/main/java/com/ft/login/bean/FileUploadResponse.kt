/*
 * Common reply whose data field holds one FileData, or null.
 */
package com.ft.login.bean

class FileUploadResponse : BaseDataResponse<FileData>()
