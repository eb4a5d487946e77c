package com.hyphenate.chat;

import android.content.Context;
import android.text.TextUtils;

import com.hyphenate.helpdesk.callback.Callback;

/**
 * Stand-in for the Hyphenate helpdesk SDK: the client. Login succeeds for any non-empty user name
 * (the password is not checked) and holds until logout; the state is EMClient's, shared with it.
 * Callbacks run at once on the caller's thread.
 */
public class ChatClient {
    private static final ChatClient instance = new ChatClient();

    public static ChatClient getInstance() {
        return instance;
    }

    public boolean init(Context context, Options options) {
        return true;
    }

    public boolean isLoggedInBefore() {
        return EMClient.getInstance().currentUser != null;
    }

    public void login(String userName, String password, Callback callback) {
        if (TextUtils.isEmpty(userName)) {
            callback.onError(101, "无效的用户名");
            return;
        }
        EMClient.getInstance().currentUser = userName;
        callback.onSuccess();
    }

    public void logout(boolean unbindToken, Callback callback) {
        EMClient.getInstance().currentUser = null;
        callback.onSuccess();
    }

    public static class Options {
        public Options setAppkey(String appkey) {
            return this;
        }

        public Options setTenantId(String tenantId) {
            return this;
        }

        public Options setConsoleLog(boolean consoleLog) {
            return this;
        }
    }
}
