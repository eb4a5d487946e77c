package com.hyphenate.easeui;

import android.content.Context;

import com.hyphenate.chat.EMOptions;

/**
 * Stand-in for EaseUI's set-up; the in-memory chat stand-in needs none.
 */
public class EaseUI {
    private static final EaseUI instance = new EaseUI();

    public static EaseUI getInstance() {
        return instance;
    }

    public void init(Context context, EMOptions options) {
    }
}
