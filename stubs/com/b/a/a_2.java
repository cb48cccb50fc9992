/* Stand-in for an obfuscated key-value store (not served): String, boolean and long values kept in SharedPreferences. */
package com.b.a;

import android.content.Context;
import android.content.SharedPreferences;

public class a_2 {
    private static SharedPreferences preferences;

    /** Gives the store its context; called once before the first use. */
    public static void a(Context context) {
        preferences = context.getSharedPreferences("a_2", Context.MODE_PRIVATE);
    }

    public static void a(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void a(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void a(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static String a(String key) {
        return preferences.getString(key, null);
    }

    public static boolean b(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static long b(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }
}
