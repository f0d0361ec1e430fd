/*
 * Builds a multipart POST body that uploads either one file or a list of files, together with a
 * user id field and optional text fields. Both constructors pass null params to the base request
 * and then assign the inherited params field directly, which buildRequestBody reads later. Each
 * file part uses HttpConstant's stream media type and the file's own name.
 */
package com.ft.login.http.request;

import com.ft.login.api.ApiProxy;
import com.ft.login.http.HttpConstant;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PostFileRequest extends BaseRequest {

    private File file;
    private List<File> fileList;

    public PostFileRequest(String url, Object tag, File file, Map<String, String> params, Map<String, String> headers) {
        super(HttpConstant.Method.POST, url, tag, null, headers);
        this.file = file;
        this.params = params;
    }

    public PostFileRequest(String url, Object tag, List<File> fileList,  Map<String, String> params, Map<String, String> headers) {
        super(HttpConstant.Method.POST, url, tag, null, headers);
        this.fileList = fileList;
        this.params = params;
    }

    @Override
    protected RequestBody buildRequestBody() {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", String.valueOf(ApiProxy.INSTANCE.getUserId()));

        // A non-empty list takes precedence, and each entry becomes its own "file[]" part, so
        // three files give three parts with that same field name; otherwise the single file is
        // sent as one "file" part.
        if (fileList != null && fileList.size()>0) {
            for (File file: fileList) {
                builder.addFormDataPart("file[]", file.getName(),
                        RequestBody.create(HttpConstant.MEDIA_TYPE_STREAM, file));
            }
        } else {
            builder.addFormDataPart("file", file.getName(),
                    RequestBody.create(HttpConstant.MEDIA_TYPE_STREAM, file));
        }
        // Text fields come after the file parts, in the map's key iteration order.
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                builder.addFormDataPart(key, params.get(key));
            }
        }
        return builder.build();
    }
}
