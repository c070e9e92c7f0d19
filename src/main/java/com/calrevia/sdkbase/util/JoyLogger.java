package com.calrevia.sdkbase.util;

import android.util.Log;

/**
 * The SDK's log, through android.util.Log with the calling class's simple name as the tag.
 */
public class JoyLogger {

    public static void i(Class<?> clazz, String msg) {
        Log.i(clazz.getSimpleName(), msg);
    }

    public static void w(Class<?> clazz, String msg) {
        Log.w(clazz.getSimpleName(), msg);
    }

    public static void e(Class<?> clazz, String msg) {
        Log.e(clazz.getSimpleName(), msg);
    }

    public static void e(Class<?> clazz, String msg, Throwable tr) {
        Log.e(clazz.getSimpleName(), msg, tr);
    }
}
