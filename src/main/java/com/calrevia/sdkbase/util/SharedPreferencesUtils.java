/*
 * Thin wrapper over Android SharedPreferences in which every call names a table, which is a
 * private preferences file, and a key. Reads return fixed defaults for absent keys ("", false, 0),
 * so callers cannot tell a missing key from one stored with that value. Writes and removals use
 * apply, so they are visible to later reads in the process at once and reach disk in the
 * background.
 */
package com.calrevia.sdkbase.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value storage; each table is one preferences file.
 */
public class SharedPreferencesUtils {

    private static SharedPreferences table(Context context, String table) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(table, Context.MODE_PRIVATE);
    }

    public static String readString(Context context, String table, String key) {
        // The "" default is what DevicesUtils.getUUID tests to decide whether to make a new id.
        return table(context, table).getString(key, "");
    }

    public static void writeString(Context context, String table, String key, String value) {
        // apply does not report disk errors; callers get no sign that a write failed.
        table(context, table).edit().putString(key, value).apply();
    }

    public static boolean readBool(Context context, String table, String key) {
        return table(context, table).getBoolean(key, false);
    }

    public static void writeBool(Context context, String table, String key, boolean value) {
        table(context, table).edit().putBoolean(key, value).apply();
    }

    public static int readInt(Context context, String table, String key) {
        return table(context, table).getInt(key, 0);
    }

    public static void writeInt(Context context, String table, String key, int value) {
        table(context, table).edit().putInt(key, value).apply();
    }

    public static void remove(Context context, String table, String key) {
        table(context, table).edit().remove(key).apply();
    }
}
