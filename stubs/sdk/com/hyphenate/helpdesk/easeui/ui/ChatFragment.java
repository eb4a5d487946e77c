package com.hyphenate.helpdesk.easeui.ui;

import android.os.Bundle;

import com.hyphenate.easeui.ui.EaseChatFragment;

/**
 * Stand-in for the Hyphenate helpdesk chat screen: the same plain fragment as the EaseChatFragment
 * stand-in, talking to the customer-service account. Arguments: extra_service_im_number (the peer,
 * also shown as its name), linkname and user_head (the user's own nickname and head).
 */
public class ChatFragment extends EaseChatFragment {
    @Override
    protected void initArgs(Bundle args) {
        toChatUsername = args.getString("extra_service_im_number");
        myname = args.getString("linkname");
        my_head = args.getString("user_head");
    }
}
