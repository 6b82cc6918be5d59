/*
 * Runs the subclass's execute() and retries it once when the failure message names an SQLite lock,
 * readonly or schema-change condition. Subclasses put the query in execute(), and callers use
 * executeWithRetry(). Any other failure, including one with a null message, returns null at once,
 * so null can mean either a failure or a query that itself returned null.
 */
package jp.co.evvetro.ppsdk.geo.database

import org.json.JSONException

/**
 * DBクエリ クラス
 */
abstract class RetryingQuery {

    companion object {
        /** ロックされていた場合のリトライ */
        private val lockErrorMessages: Array<String> = arrayOf(
                "database is locked",
                "database table is locked",
                "attempt to write a readonly database",
                "database schema has changed"
        )
        /** 壊れていた場合リトライしない */
        private val corruptErrorMessages: Array<String> = arrayOf(
                "database disk image is malformed",
                "file is encrypted or is not a database"
        )
    }

    /**
     * 実行
     */
    fun executeWithRetry(): Any? {
        var attempt = 0
        // Example: the first call throws "database is locked" with attempt at 1, so the loop runs
        // again; the second call throws the same, attempt reaches 2, the loop breaks and null is
        // returned, so at most two calls run.
        while (++attempt > 0) {
            try {
                return execute()
            } catch (e: Exception) {
                run {
                    "【!!!${RetryingQuery::class.java.simpleName}】"
                    var retry = false
                    if (null != e.message) {
                        for (message in lockErrorMessages) {
                            if (e.message!!.indexOf(message) != -1) {
                                retry = true
                            }
                        }
                        if (!retry) {
                            for (message in corruptErrorMessages) {
                                if (e.message!!.indexOf(message) != -1) {
                                    retry = false
                                }
                            }
                        }
                    }
                    if (!retry) {
                        return null
                    }
                }
            }
            if (attempt >= 2) {
                break
            }
        }
        return null
    }

    /**
     * 実装
     *
     * @return Object
     */
    @Throws(JSONException::class)
    abstract fun execute(): Any?

}
