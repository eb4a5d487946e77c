/*
 * Counts unread messages with one counter. The Hyphenate SDK keeps a read flag on each message.
 */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Hyphenate IM SDK: one conversation (id = the peer's user name), in memory.
 */
public class EMConversation {
    private final String id;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private int unread;

    EMConversation(String id) {
        this.id = id;
    }

    void add(EMMessage message, boolean isUnread) {
        messages.add(message);
        if (isUnread) {
            unread++;
        }
    }

    public String conversationId() {
        return id;
    }

    public int getUnreadMsgCount() {
        return unread;
    }

    public EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public void markAllMessagesAsRead() {
        unread = 0;
    }

    public List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages);
    }
}
