/*
 * Unchecked exception carrying a failure code and message. Both are stored as empty strings when
 * null, so callers can compare them without null checks.
 */
package com.cyveno.doudou.okhttp;

/**
 * 请求失败：服务器返回的失败（ecode = msg_casuseby，"0100" 为登录失效）以及网络、解析错误
 */
public class OkHttpException extends RuntimeException {

    private String ecode;
    private String emsg;

    public OkHttpException(String ecode, String emsg) {
        super(emsg);
        this.ecode = ecode == null ? "" : ecode;
        this.emsg = emsg == null ? "" : emsg;
    }

    public String getEcode() {
        return ecode;
    }

    public String getEmsg() {
        return emsg;
    }
}
