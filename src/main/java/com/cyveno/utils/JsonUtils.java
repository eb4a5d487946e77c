/*
 * Small org.json helpers. getJsonObject turns any parse failure into an OkHttpException with code
 * "-3". getJsonValueToKey returns an empty string for a null object, a missing key or a JSON null.
 */
package com.cyveno.utils;

import com.cyveno.doudou.okhttp.OkHttpException;

import org.json.JSONObject;

/**
 * JSON 工具
 */
public class JsonUtils {

    public static JSONObject getJsonObject(String json) throws OkHttpException {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            throw new OkHttpException("-3", "数据解析失败");
        }
    }

    /**
     * 取字符串值，没有时返回 ""
     */
    public static String getJsonValueToKey(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }
}
