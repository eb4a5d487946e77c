/*
 * Builds OkHttp POST requests: either a URL-encoded form from RequestParams, or a multipart form
 * that mixes text fields and image files. Nothing is sent here; CommonOkHttpClient.post sends the
 * request.
 */
package com.cyveno.doudou.okhttp;

import java.io.File;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 创建请求
 */
public class CommonRequest {

    /**
     * 表单 POST
     */
    public static Request createPostRequest(String url, RequestParams params) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            // Fields are added in the map's iteration order, which RequestParams keeps as
            // insertion order.
            for (Map.Entry<String, String> entry : params.urlParams.entrySet()) {
                body.add(entry.getKey(), entry.getValue());
            }
        }
        return new Request.Builder().url(url).post(body.build()).build();
    }

    /**
     * 上传图片（multipart），files: 字段名(Filedata) -> 本地文件路径
     */
    public static Request createImagePostRequest(String url, Map<String, String> params, Map<String, String> files) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null values are sent as empty strings.
                body.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        if (files != null) {
            for (Map.Entry<String, String> entry : files.entrySet()) {
                // Each entry maps a form field name to a local path. The file is sent with the
                // image/jpeg type whatever its real format, and its own name is used as the upload
                // file name.
                File file = new File(entry.getValue());
                body.addFormDataPart(entry.getKey(), file.getName(),
                        RequestBody.create(MediaType.parse("image/jpeg"), file));
            }
        }
        return new Request.Builder().url(url).post(body.build()).build();
    }
}
