/*
 * Runs a database action and retries it once when the exception message names a lock or read-only
 * condition. Subclasses put the work in run(), and runWithRetry() returns its value. After a
 * failure that is not retried, or after a second failed attempt, it returns null, so callers treat
 * null as failure.
 */
package jp.co.evvetro.ppsdk.notice.database

import android.util.Log

/**
 * DBタスクリトライ処理
 * - Runnable の代用
 */
internal abstract class RetryableDbTask() {

    private companion object {
        /** リトライ対象メッセージ */
        val lockMessages = arrayOf(
            "database is locked",                   // ロック競合
            "database table is locked",             // ロック競合
            "attempt to write a readonly database",
            "database schema has changed")

        /** リトライ対象外メッセージ */
        val corruptMessages = arrayOf(
            "database disk image is malformed",     // ディスク破損
            "file is encrypted or is not a database")   // 暗号化エラーなど
    }

    abstract fun run(): Any?

    fun runWithRetry(): Any? {
        var retryCount = 0

        while (true) {
            retryCount++

            try {
                return run()
            } catch (ex: Exception) {
                Log.e("【!!!${RetryableDbTask::class.java.simpleName}】", "run() failed on attempt $retryCount", ex)

                var isRetry = false
                // A null message, or one that contains none of the lockMessages, leaves isRetry
                // false, and the method then returns null.
                ex.message?.let {
                    for (msg in lockMessages) {
                        if (ex.message!!.indexOf(msg) != -1) {
                            // リトライする
                            isRetry = true
                            break
                        }
                    }

                    if (!isRetry) {
                        for (msg in corruptMessages) {
                            if (ex.message!!.indexOf(msg) != -1) {
                                isRetry = false
                                break
                            }
                        }
                    }
                }

                if (!isRetry) {
                    return null
                }

                // Allows at most two attempts: a first "database is locked" failure leaves
                // retryCount at 1 and loops, and a second such failure makes it 2 and returns
                // null.
                if (retryCount >= 2) {
                    return null
                }
            }
        }
    }
}
