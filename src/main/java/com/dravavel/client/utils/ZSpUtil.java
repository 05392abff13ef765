/*
 * Reads and writes string values in one private SharedPreferences file, client_config, opened
 * through the application context on each call.
 */
package com.dravavel.client.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的 SharedPreferences 读写（全部为字符串）。
 */
public class ZSpUtil {

    public static final String FILE_NAME = "client_config";

    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously on the calling thread; its success result is ignored here.
        sp(context).edit().putString(key, value).commit();
    }
}
