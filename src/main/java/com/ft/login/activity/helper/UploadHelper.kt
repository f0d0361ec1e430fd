/*
 * Uploads files to two server endpoints through HttpSend and handles replies in MoneyBoxCallback
 * objects. uploadCrashFile sends the newest crash log from the crashLog folder under the external
 * cache directory, and it clears that folder once the server returns file data. uploadFiles
 * compresses each image into a zipImage folder, sends all of them in one multi-file request, and
 * passes success or error to optional lambdas. Both send the caller's numeric type as the
 * oper_type parameter.
 */
package com.ft.login.activity.helper

import android.content.Context
import android.util.Log

import com.ft.login.bean.FileUploadResponse
import com.ft.login.http.HttpSend
import com.ft.login.http.callback.MoneyBoxCallback
import com.ft.login.utils.Utils
import com.github.shadowsocks.utils.Constants

import java.io.File

import okhttp3.Headers

class UploadHelper {
    val TAG = "UploadHelper"

    fun uploadCrashFile(context: Context) {
        crashFileUpload(context)
    }

    /**
     * Nothing is uploaded when the folder is missing or empty, or when it holds only directories.
     */
    private fun crashFileUpload(context: Context) {
        val dir = File(context.externalCacheDir, "crashLog")
        if (!dir.exists()) return
        val files = dir.listFiles()
        if (files.isNullOrEmpty())
            return
        var lastFile: File? = null
        // Keeps the newest regular file. The first non-directory entry seeds the choice, and a
        // later one replaces it only when strictly newer; for example, times 5, 9, 9 keep the
        // first 9.
        files.forEach {
            if (lastFile == null) {
                if (!it.isDirectory)
                    lastFile = it
            } else if (it.lastModified() > lastFile!!.lastModified()) {
                if (!it.isDirectory)
                    lastFile = it
            }
        }
        if (lastFile == null) {
            return
        }
        Log.e(TAG, "crashFileUpload: upload file: ${lastFile!!.absoluteFile}")
        // Sent with type 2. The whole crashLog folder is cleared only on a success that carries
        // data, so after a failure the files remain for a later call.
        uploadFile(context, 2, lastFile!!) {
            Utils.deleteFilesUnderDirectory(context, "crashLog")
        }
    }

    /**
     * Failures are only logged. onSuccess receives the server's file_name and is skipped when the
     * response has no data.
     */
    private fun uploadFile(
        context: Context,
        type: Int,
        file: File,
        onSuccess: ((String) -> Unit)? = null
    ) {
        HttpSend.postFile(context).url(Constants.URL_CGI2 + "/files_upload")
            .addParam("oper_type", type.toString())
            .file(file)
            .buildRequestCall()
            .execute(
                object : MoneyBoxCallback<FileUploadResponse>() {
                    override fun onError(e: Exception) {
                        Log.e(TAG, "crashFileUpload: upload failed, error: ${e.message}")
                    }

                    override fun onServerHandleFail(
                        errorCode: Int,
                        errorMsg: String?,
                        jsonObject: FileUploadResponse?
                    ) {
                        Log.e(TAG, "crashFileUpload: upload server failed, message:$errorMsg")
                    }

                    override fun onServerHandleSuccess(
                        response: FileUploadResponse,
                        headers: Headers?
                    ) {
                        Log.e(TAG, "crashFileUpload: upload success")
                        val data = response.data
                        data?.let {
                            Log.e(TAG, "crashFileUpload: upload success, file name:${it.file_name}")
                            onSuccess?.invoke(it.file_name)
                        }
                    }
                }
            )
    }


    fun uploadFiles(
        context: Context,
        type: Int,
        list: List<File>,
        onSuccess: ((String) -> Unit)? = null,
        onError: ((Int, String?) -> Unit)? = null
    ) {
        // Each input is first compressed into the zipImage folder, in the original order, and the
        // compressed copies are what get sent.
        val compressList = arrayListOf<File>()
        list.forEach {
            compressList.add(Utils.zipImageFile(context, it, "zipImage"))
        }
        HttpSend.postFile(context).url(Constants.URL_CGI2 + "/multi_files_upload")
            .addParam("oper_type", type.toString())
            .fileList(compressList)
            .buildRequestCall()
            .execute(
                object : MoneyBoxCallback<FileUploadResponse>() {
                    override fun onError(e: Exception) {
                        Log.e(TAG, "crashFileUpload: upload failed, error: ${e.message}")
                        // Transport errors reach the caller as code -1 with the exception message.
                        onError?.invoke(-1, e.message)
                    }

                    override fun onServerHandleFail(
                        errorCode: Int,
                        errorMsg: String?,
                        jsonObject: FileUploadResponse?
                    ) {
                        Log.e(TAG, "crashFileUpload: upload server failed, message:$errorMsg")
                        onError?.invoke(errorCode, errorMsg)
                    }

                    override fun onServerHandleSuccess(
                        response: FileUploadResponse,
                        headers: Headers?
                    ) {
                        Log.e(TAG, "crashFileUpload: upload success")
                        // Only the success path clears zipImage, so compressed copies stay after
                        // an error. The folder is cleared before data is checked, so it is emptied
                        // even when onSuccess is not called.
                        Utils.deleteFilesUnderDirectory(context, "zipImage")
                        val data = response.data
                        data?.let {
                            Log.e(TAG, "crashFileUpload: upload success, file name:${it.file_name}")
                            onSuccess?.invoke(it.file_name)
                        }
                    }
                }
            )
    }
}
