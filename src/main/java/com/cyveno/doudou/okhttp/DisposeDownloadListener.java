package com.cyveno.doudou.okhttp;

/**
 * 功能：下载监听
 */

public interface DisposeDownloadListener extends DisposeDataListener {
    public void onProgress(int progrss);
}
