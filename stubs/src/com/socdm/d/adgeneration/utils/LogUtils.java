/*
 * Stand-in for the Ad Generation SDK's log helper (com.socdm.d.adgeneration.utils.LogUtils),
 * which is not served by any registry: writes to the Android log under the tag "ADG".
 */
package com.socdm.d.adgeneration.utils;

import android.util.Log;

public final class LogUtils {
    private static final String TAG = "ADG";

    private LogUtils() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }
}
