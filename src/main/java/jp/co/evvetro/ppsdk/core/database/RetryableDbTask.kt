/*
 * Runs a subclass's execute() and turns exceptions into a null result. It retries once when the
 * message names a lock, read-only or schema-change condition. A retry calls execute() again from
 * the start, so each subclass puts its whole unit of work there.
 */
package jp.co.evvetro.ppsdk.core.database

import android.util.Log

abstract class RetryableDbTask {

    companion object {
        /**
         * Matched as substrings of the exception message; any match allows a retry.
         */
        private val sqliteLockedMessages = arrayOf(
            "database is locked",
            "database table is locked",
            "attempt to write a readonly database",
            "database schema has changed"
        )
        /**
         * A match here leaves willRetry false, the same outcome as an unmatched message.
         */
        private val sqliteCorruptMessages = arrayOf(
            "database disk image is malformed",
            "file is encrypted or is not a database"
        )
    }

    // Runs execute(); a lock-type SQLite error gets one more attempt, any other failure yields null
    fun executeWithRetry(): Any? {
        // Example: attempt 1 throws "database is locked", so retryCount is 1 and willRetry is
        // true, and the loop repeats. If attempt 2 throws again, retryCount 2 hits the limit and
        // null is returned.
        var retryCount = 0
        var willRetry: Boolean

        do {
            retryCount++
            try {
                // A null from execute() returns here too, so callers cannot tell it apart from a
                // failure.
                return execute()
            } catch (e: Exception) {
                willRetry = false
                val tag = "【!!!" + RetryableDbTask::class.java.simpleName + "】"
                Log.e(tag, "execute() failed on attempt $retryCount", e)
                e.message?.also { msg ->
                    for (s in sqliteLockedMessages) {
                        if (msg.indexOf(s) != -1) {
                            tag.also {
                                willRetry = true
                            }
                        }
                    }
                    if (!willRetry) {
                        if (sqliteCorruptMessages.any { msg.indexOf(it) != -1 }) {
                            tag.also {
                                willRetry = false
                            }
                        }
                    }
                } ?: run {
                    // An exception without a message is never retried.
                    tag.also { willRetry = false }
                }

                if (!willRetry) {
                    return null
                }

                if (retryCount >= 2) {
                    return null
                }
            }

        } while (true)
    }

    abstract fun execute(): Any?
}
