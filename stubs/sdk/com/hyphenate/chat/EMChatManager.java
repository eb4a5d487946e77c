/*
 * Delivers messages without any server, so two app users exchange messages only inside this one
 * process. The Hyphenate SDK delivers them through its servers.
 */
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Hyphenate IM SDK: chat manager. Messages stay in memory, kept for both ends
 * (the sender's conversation with the receiver, and the receiver's one with the sender, unread there).
 * A message to the logged-in user goes to the listeners' onMessageReceived on the main thread.
 */
public class EMChatManager {
    /** 用户名 → (对方用户名 → 会话) */
    private final Map<String, Map<String, EMConversation>> users = new HashMap<String, Map<String, EMConversation>>();
    private final List<EMMessageListener> listeners = new ArrayList<EMMessageListener>();

    public void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    public void sendMessage(EMMessage message) {
        store(message.getFrom(), message.getTo(), message, false);
        store(message.getTo(), message.getFrom(), message, true);
        String user = EMClient.getInstance().currentUser;
        if (user != null && user.equals(message.getTo())) {
            final List<EMMessage> messages = Collections.singletonList(message);
            // The Hyphenate SDK calls message listeners on its own worker thread. This stub posts
            // them to the main thread instead.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (EMMessageListener listener : new ArrayList<EMMessageListener>(listeners)) {
                        listener.onMessageReceived(messages);
                    }
                }
            });
        }
    }

    private void store(String user, String peer, EMMessage message, boolean unread) {
        Map<String, EMConversation> conversations = users.get(user);
        if (conversations == null) {
            conversations = new HashMap<String, EMConversation>();
            users.put(user, conversations);
        }
        EMConversation conversation = conversations.get(peer);
        if (conversation == null) {
            conversation = new EMConversation(peer);
            conversations.put(peer, conversation);
        }
        conversation.add(message, unread);
    }

    /** 当前登录用户的全部会话（会话 id 为对方用户名） */
    public Map<String, EMConversation> getAllConversations() {
        Map<String, EMConversation> conversations = users.get(EMClient.getInstance().currentUser);
        return conversations == null ? new HashMap<String, EMConversation>()
                : new HashMap<String, EMConversation>(conversations);
    }

    public int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : getAllConversations().values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }
}
