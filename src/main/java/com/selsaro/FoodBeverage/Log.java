/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.selsaro.FoodBeverage;

/**
 * 应用的调试日志，写入 android.util.Log
 */
public final class Log {
    private static final String TAG = "ThreeFoodService";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }
}
