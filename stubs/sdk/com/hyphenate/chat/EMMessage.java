package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Hyphenate IM SDK: a text message with string attributes.
 * createTxtSendMessage sets from = the logged-in chat user; setFrom lets a message
 * come from someone else (a peer writing to the user).
 */
public class EMMessage {
    private String from;
    private String to;
    private long msgTime = System.currentTimeMillis();
    private EMTextMessageBody body;
    private Map<String, String> attributes = new HashMap<String, String>();

    public static EMMessage createTxtSendMessage(String content, String username) {
        EMMessage message = new EMMessage();
        message.from = EMClient.getInstance().currentUser;
        message.to = username;
        message.body = new EMTextMessageBody(content);
        return message;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public EMTextMessageBody getBody() {
        return body;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getStringAttribute(String name, String defaultValue) {
        String value = attributes.get(name);
        return value == null ? defaultValue : value;
    }
}
