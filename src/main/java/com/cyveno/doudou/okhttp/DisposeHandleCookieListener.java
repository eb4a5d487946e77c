package com.cyveno.doudou.okhttp;

import java.util.ArrayList;

/**
 * 功能：处理cookie接口
 */

public interface DisposeHandleCookieListener extends DisposeDataListener {
    void onCookie(ArrayList<String> responseObj);
}
