package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Hyphenate IM SDK: contact manager. The blacklist is only recorded in memory.
 */
public class EMContactManager {
    private final List<String> blackList = new ArrayList<String>();

    public void addUserToBlackList(String username, boolean both) throws HyphenateException {
        if (!blackList.contains(username)) {
            blackList.add(username);
        }
    }

    public void removeUserFromBlackList(String username) throws HyphenateException {
        blackList.remove(username);
    }

    public List<String> getBlackListUsernames() {
        return new ArrayList<String>(blackList);
    }
}
