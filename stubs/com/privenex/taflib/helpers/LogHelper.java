/*
 * Stand-in for the maker's helper library (taflib), which no registry serves: logging to logcat.
 */
package com.privenex.taflib.helpers;

import android.util.Log;

public class LogHelper {
    static final String TAG = "App";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logx(Throwable e) {
        Log.w(TAG, e);
    }
}
