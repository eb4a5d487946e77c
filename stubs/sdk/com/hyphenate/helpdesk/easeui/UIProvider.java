package com.hyphenate.helpdesk.easeui;

import android.content.Context;

/**
 * Stand-in for the Hyphenate helpdesk UI module's set-up; nothing to set up here.
 */
public class UIProvider {
    private static final UIProvider instance = new UIProvider();

    public static UIProvider getInstance() {
        return instance;
    }

    public void init(Context context) {
    }
}
