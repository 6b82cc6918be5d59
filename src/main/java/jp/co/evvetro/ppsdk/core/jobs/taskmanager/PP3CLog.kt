/*
 * Writes debug and error lines to logcat under PPSDK3, the tag DebugLogGenerator also uses.
 */
package jp.co.evvetro.ppsdk.core.jobs.taskmanager

import android.util.Log

/**
 * SDK内部ログ（logcat）
 */
internal object PP3CLog {
    private const val TAG = "PPSDK3"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
