package com.hyphenate.helpdesk.util;

/**
 * Stand-in for the Hyphenate helpdesk SDK's logger: writes to android.util.Log.
 */
public class Log {
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
