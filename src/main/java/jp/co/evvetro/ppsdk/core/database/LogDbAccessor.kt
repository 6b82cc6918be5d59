/*
 * Stores, queries and deletes log records, with each call running one LogTable operation inside a
 * RetryableDbTask. Every attempt takes a lock shared by all instances, opens the database through
 * LogDbHelper.Factory and closes the helper before leaving the lock, so no two calls through this
 * class overlap. The lock is taken per attempt and is released between a failed attempt and its
 * retry. Failures reach callers as -1, null or false instead of exceptions.
 */
package jp.co.evvetro.ppsdk.core.database

import android.content.Context
import jp.co.evvetro.ppsdk.core.database2.LogDbHelper
import jp.co.evvetro.ppsdk.core.reader.table.LogTable
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity

class LogDbAccessor(
    private val context: Context
) : PP3CLogDBAccessorIF {

    companion object {
        // Serializes all log database access across instances
        private val lock = Object()
    }

    override fun registerLog(logType: String, logData: String, immediate: Boolean): Long {
        return object : RetryableDbTask() {
            override fun execute(): Any? {
                synchronized(lock) {
                    // This return leaves execute() from inside synchronized, which still releases
                    // the lock. The Int -1 then fails the Long safe cast and becomes the -1
                    // default.
                    val helper = LogDbHelper.Factory.getLogDb(context) ?: return -1
                    return try {
                        val logTable = LogTable(helper.writableDatabase)
                        // insertLog takes immediate before logData, unlike this method's
                        // parameter order.
                        logTable.insertLog(logType, immediate, logData)
                    } finally {
                        helper.close()
                    }
                }
            }
        }.executeWithRetry() as? Long ?: -1
    }

    override fun getLogList(
        immediate: Boolean?,
        limit: Int
    ): ArrayList<PP3CLogDBEntity>? {
        // The cast does not check the element type; null from a failure or a missing helper passes
        // through.
        @Suppress("UNCHECKED_CAST")
        return object : RetryableDbTask() {
            override fun execute(): Any? {
                synchronized(lock) {
                    val helper = LogDbHelper.Factory.getLogDb(context) ?: return null
                    return try {
                        val logTable = LogTable(helper.readableDatabase)
                        // immediate is passed through unchanged, null included.
                        logTable.queryLogs(immediate, limit)
                    } finally {
                        helper.close()
                    }
                }
            }
        }.executeWithRetry() as ArrayList<PP3CLogDBEntity>?
    }

    override fun deleteLogListByIDList(idList: ArrayList<Long>): Boolean {
        return object : RetryableDbTask() {
            override fun execute(): Any? {
                synchronized(lock) {
                    val helper = LogDbHelper.Factory.getLogDb(context) ?: return false
                    return try {
                        val logTable = LogTable(helper.writableDatabase)
                        // Gives true once deleteByIds finishes without throwing, however many ids
                        // matched.
                        logTable.deleteByIds(idList)
                        true
                    } finally {
                        helper.close()
                    }
                }
            }
        }.executeWithRetry() as? Boolean ?: false
    }

    /**
     * time reaches deleteBefore unchanged, so its format must match what LogTable compares
     * against.
     */
    override fun deleteLogListBeforeTime(time: String): Boolean {
        return object : RetryableDbTask() {
            override fun execute(): Any? {
                synchronized(lock) {
                    val helper = LogDbHelper.Factory.getLogDb(context) ?: return false
                    return try {
                        val logTable = LogTable(helper.writableDatabase)
                        logTable.deleteBefore(time)
                        true
                    } finally {
                        helper.close()
                    }
                }
            }
        }.executeWithRetry() as? Boolean ?: false
    }

    /**
     * null marks failure, so callers can tell it apart from an empty table's 0.
     */
    override fun countLogData(): Int? {
        return object : RetryableDbTask() {
            override fun execute(): Any? {
                synchronized(lock) {
                    val helper = LogDbHelper.Factory.getLogDb(context) ?: return null
                    return try {
                        val logTable = LogTable(helper.readableDatabase)
                        logTable.count()
                    } finally {
                        helper.close()
                    }
                }
            }
        }.executeWithRetry() as? Int
    }

}
