/*
 * Carries what CommonOkHttpClient needs to finish a call: the listener to notify and, when set,
 * the class to parse a successful body into.
 */
package com.cyveno.doudou.okhttp;

/**
 * 回调处理：不带类时返回原始 JSON，带类时用 Gson 转成该类的对象
 */
public class DisposeDataHandle {

    public DisposeDataListener mListener = null;
    public Class<?> mClass = null;

    public DisposeDataHandle(DisposeDataListener listener) {
        this.mListener = listener;
    }

    public DisposeDataHandle(DisposeDataListener listener, Class<?> clazz) {
        this.mListener = listener;
        this.mClass = clazz;
    }
}
