/*
 * Gates debug logging behind one process-wide volatile switch, off at start, which
 * LVIMSDK.setLogVisibleState flips.
 */
package com.im.imlogic.utils;

import android.util.Log;

/**
 * Debug log switch and the SDK's log types (a type picks the log folder, see
 * IMBaseHelper.getLogPath).
 */
public final class LvImLogs {
    public static final int CM_LogTypes_Nomarl  = 0;
    public static final int CM_LogTypes_Connect = 1;
    public static final int CM_LogTypes_SendAck = 2;

    private static volatile boolean mLogVisible = false;

    private LvImLogs() {}

    public static void setLogVisibleState(boolean visible) {
        mLogVisible = visible;
    }

    /** tag is a String, or an object whose class name is used. Nothing is logged while hidden. */
    public static void d(Object tag, String msg) {
        if (!mLogVisible) {
            return;
        }
        // A null tag, or an object whose simple class name is empty such as an anonymous class,
        // falls back to the tag "LvImLogs".
        String name = tag instanceof String ? (String) tag : tag == null ? "" : tag.getClass().getSimpleName();
        // Concatenating with "" turns a null msg into the text "null".
        Log.d(name.isEmpty() ? "LvImLogs" : name, "" + msg);
    }
}
