/*
 * Reads and writes string and boolean values in one private SharedPreferences file named by
 * PREFERENCE_NAME, looking the file up again through the given context on each call. The put
 * methods use commit(), so they write synchronously and return whether the write succeeded.
 */
package me.sui.arizona.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具。所有键都存在同一个文件"UserInfo"里，
 * 与App.onCreate读写isFirstLoad用的是同一个文件。
 */
public class PreferencesUtils {

    public static final String PREFERENCE_NAME = "UserInfo";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 没有该键时返回null
     */
    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    /**
     * defaultValue is returned only when the key is absent. A key that holds a boolean makes
     * getString throw ClassCastException.
     */
    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static boolean putString(Context context, String key, String value) {
        return getPreferences(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        return getPreferences(context).edit().putBoolean(key, value).commit();
    }
}
