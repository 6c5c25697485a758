/*
 * Writes debug messages to the Android log under the caller's tag.
 */
package com.velvavio.rtk;

import android.util.Log;

/**
 * Logger
 */
public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
