package com.hyphenate.chat;

/**
 * Stand-in for the Hyphenate IM SDK: the client. It holds the one chat login state
 * (set by ChatClient.login/logout) and the in-memory chat and contact managers.
 */
public class EMClient {
    private static final EMClient instance = new EMClient();
    /** 当前登录的环信用户名，未登录为 null */
    String currentUser;
    private final EMChatManager chatManager = new EMChatManager();
    private final EMContactManager contactManager = new EMContactManager();

    public static EMClient getInstance() {
        return instance;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public int logout(boolean unbindToken) {
        currentUser = null;
        return 0;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }
}
