/*
 * Sends requests asynchronously on one shared OkHttp client and turns each reply into one callback
 * on the main thread. A reply counts as success only when it is HTTP 2xx and its JSON has success
 * equal to true. The listener then gets the raw JSONObject, or a Gson object of the handle's
 * class. Every other outcome reaches onFailure as an OkHttpException with a code: -1 for network
 * errors, -2 for a non-2xx status, -3 for unreadable data, or else the server's msg_casuseby.
 */
package com.cyveno.doudou.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 发送请求；回复是一个 JSON 对象，success 为 "true" 才算成功，两个回调都在主线程执行
 */
public class CommonOkHttpClient {

    private static final int TIME_OUT = 30;
    private static OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
            .readTimeout(TIME_OUT, TimeUnit.SECONDS)
            .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
            .build();
    /**
     * Handler on the main looper. OkHttp calls back on its own threads, so deliver hops here
     * before touching listeners that update views.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private static Gson mGson = new Gson();

    public static Call post(Request request, final DisposeDataHandle handle) {
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(handle, new OkHttpException("-1", "网络连接失败，请检查网络"), false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        deliver(handle, new OkHttpException("-2", "服务器繁忙，请稍后再试"), false);
                        return;
                    }
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);
                    // optString turns a JSON boolean true into the string "true" as well, so both
                    // "success":true and "success":"true" pass.
                    if (!"true".equals(json.optString("success"))) {
                        deliver(handle, new OkHttpException(json.optString("msg_casuseby"), json.optString("msg")), false);
                    } else if (handle.mClass == null) {
                        deliver(handle, json, true);
                    } else {
                        // The whole body, including the success flag, is parsed into mClass.
                        deliver(handle, mGson.fromJson(body, handle.mClass), true);
                    }
                } catch (IOException e) {
                    deliver(handle, new OkHttpException("-1", "网络连接失败，请检查网络"), false);
                } catch (Exception e) {
                    // Any parse failure, from a body that is not JSON or from a Gson mismatch,
                    // becomes code -3.
                    deliver(handle, new OkHttpException("-3", "数据解析失败"), false);
                } finally {
                    // Closing in finally releases the connection on every path, including the
                    // early return.
                    response.close();
                }
            }
        });
        return call;
    }

    private static void deliver(final DisposeDataHandle handle, final Object obj, final boolean success) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null handle or a null listener silently drops the result.
                if (handle == null || handle.mListener == null) {
                    return;
                }
                if (success) {
                    handle.mListener.onSuccess(obj);
                } else {
                    handle.mListener.onFailure(obj);
                }
            }
        });
    }
}
