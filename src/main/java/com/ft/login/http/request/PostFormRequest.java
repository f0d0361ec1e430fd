/*
 * Builds a POST body from text params and optional file entries. With at least one file the body
 * is multipart form data: the params first, then one part per file. With no files it is a
 * URL-encoded form of the params. Two overloaded addParams helpers copy the same params into
 * whichever builder is in use.
 */
package com.ft.login.http.request;

import com.ft.login.http.HttpConstant;
import com.ft.login.http.builder.PostFormBuilder;

import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PostFormRequest extends BaseRequest {

    /**
     * File parts to upload; when this is null or empty, the body becomes a plain form instead.
     */
    private final List<PostFormBuilder.FileInfo> files;

    public PostFormRequest(String url, Object tag, Map<String, String> params, List<PostFormBuilder.FileInfo> files, Map<String, String> headers) {
        super(HttpConstant.Method.POST, url, tag, params, headers);
        this.files = files;
    }

    @Override
    protected RequestBody buildRequestBody() {
        // 先判断文件是否存在，存在则以文件上传的方式发送请求
        if (files != null && !files.isEmpty()) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);

            // Params go in before the files, so they come first in the multipart body.
            addParams(builder);

            for (int i = 0; i < files.size(); i++) {
                PostFormBuilder.FileInfo fileInfo = files.get(i);
                RequestBody fileBody = RequestBody.create(HttpConstant.MEDIA_TYPE_STREAM, fileInfo.file);
                // fileInfo.name is the form field name and fileInfo.filename is the file name sent
                // with the part; the content type is HttpConstant's stream media type.
                builder.addFormDataPart(fileInfo.name, fileInfo.filename, fileBody);
            }
            return builder.build();
        } else { // 没有文件，则直接上传表单数据
            FormBody.Builder builder = new FormBody.Builder();
            addParams(builder);
            return builder.build();
        }
    }

    /*
     * 添加请求参数，传文件时使用
     */
    private void addParams(MultipartBody.Builder builder) {
        // Null or empty params add no parts, leaving a multipart body that holds only the files.
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                builder.addFormDataPart(key, params.get(key));
            }
        }
    }

    /*
     * 添加请求参数，传表单时使用
     */
    private void addParams(FormBody.Builder builder) {
        // Null or empty params add nothing, so a request with no params and no files sends an
        // empty form body.
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                builder.add(key, params.get(key));
            }
        }
    }
}
