/*
 * Ordered form fields for a POST. Null keys are dropped, null values are stored as empty, and a
 * repeated key overwrites the value but keeps its first position.
 */
package com.cyveno.doudou.okhttp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数（表单字段）
 */
public class RequestParams {

    public Map<String, String> urlParams = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        if (key != null) {
            urlParams.put(key, value == null ? "" : value);
        }
    }
}
