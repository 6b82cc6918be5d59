package com.elvovia.ad.internal.logger;

import android.util.Log;

/**
 * Writes the SDK's messages and caught throwables to the Android log.
 */
public class Logger {
    private static final String TAG = "com.elvovia.ad";

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void logThrowable(Throwable throwable) {
        Log.w(TAG, throwable);
    }
}
