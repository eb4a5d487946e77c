/*
 * Public, non-final static debug flag that stays false unless set at runtime.
 */
package com.cyveno.utils;

/**
 * 日志开关
 */
public class ProjectLog {

    public static boolean debug = false;
}
