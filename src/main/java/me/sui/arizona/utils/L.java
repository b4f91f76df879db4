/*
 * Debug-only logging helper: e() writes an error-level line tagged with the caller's simple class
 * name, and does nothing while isDebug is false.
 */
package me.sui.arizona.utils;

import android.util.Log;

/**
 * 日志工具，isDebug为true时才输出（App.init里打开）
 */
public class L {

    public static boolean isDebug = false;

    /**
     * 以类的简单名为tag输出错误级别日志
     */
    public static void e(Class<?> clazz, String msg) {
        if (isDebug) {
            Log.e(clazz.getSimpleName(), String.valueOf(msg));
        }
    }
}
