package com.hyphenate.chat;

/**
 * Stand-in for the Hyphenate IM SDK: init options. The stand-in needs none of them.
 */
public class EMOptions {
    public void setAppKey(String appkey) {
    }

    public void setAcceptInvitationAlways(boolean value) {
    }

    public void setRequireAck(boolean value) {
    }

    public void setAutoLogin(boolean value) {
    }

    public void setRequireDeliveryAck(boolean value) {
    }
}
