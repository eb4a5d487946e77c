package com.cyveno.doudou.okhttp;

/**
 * 功能：  回调接口
 */

public interface DisposeDataListener {

    /**
     * 请求成功回调事件处理
     */
    public void onSuccess(Object responseObj);


    /**
     * 请求失败回调事件处理
     */
    public void onFailure(Object reasonObj);
}
