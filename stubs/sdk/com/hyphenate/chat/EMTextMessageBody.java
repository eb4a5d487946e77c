package com.hyphenate.chat;

/**
 * Stand-in for the Hyphenate IM SDK: body of a text message (the only kind here).
 */
public class EMTextMessageBody {
    private final String message;

    public EMTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
