/*
 * Provides the notice event operations of PP3NNoticeEventDBAccessorIF. Each operation is wrapped
 * in an anonymous RetryableDbTask whose run opens the database through NoticeEventDbHelper, hands
 * it to NoticeEventDao and returns the DAO's result. The value from runWithRetry is cast back with
 * as?, so a result of another type becomes null, false or -1 depending on the method. Every run
 * closes the helper in finally, so each call opens the database again through readableDatabase or
 * writableDatabase.
 */
package jp.co.evvetro.ppsdk.notice.database

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import jp.co.evvetro.ppsdk.notice.dao.NoticeEventDao
import jp.co.evvetro.ppsdk.notice.helper.NoticeEventDbHelper
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity

/**
 * A data accessor class for CRUD actions NoticeEvent Data
 */
class NoticeEventDBAccessor(private val context: Context) : PP3NNoticeEventDBAccessorIF {

    /**
     * The null filters are passed unchanged to NoticeEventDao.count. A missing helper gives null.
     */
    override fun countNoticeEventData(noticeId: Int?, action: String?, fromCreated: String?): Int? {
        return object : RetryableDbTask() {
            override fun run(): Int? {
                var dbHelper: SQLiteOpenHelper? = null
                try {
                    // Returning here still runs finally, where the ?. skips close because dbHelper
                    // was never assigned.
                    dbHelper = NoticeEventDbHelper.getInstance(context) ?: return null
                    val db = dbHelper.readableDatabase

                    return NoticeEventDao(db).count(noticeId, action, fromCreated)
                } finally {
                    dbHelper?.close()
                }
            }
        }.runWithRetry() as? Int
    }

    /**
     * The result of deleteBefore is not used. true only means that the delete ran without
     * throwing.
     */
    override fun deleteNoticeEventDataBeforeTime(time: String): Boolean {
        return object : RetryableDbTask() {
            override fun run(): Boolean {
                var dbHelper: SQLiteOpenHelper? = null
                try {
                    dbHelper = NoticeEventDbHelper.getInstance(context) ?: return false
                    val db = dbHelper.writableDatabase

                    NoticeEventDao(db).deleteBefore(time)

                    return true
                } finally {
                    dbHelper?.close()
                }
            }
        }.runWithRetry() as? Boolean ?: false
    }

    /**
     * As with the time-based delete, true reports only that deleteByIds ran without throwing.
     */
    override fun deleteNoticeEventDataByNoticeIDList(noticeIDList: ArrayList<Int>): Boolean {
        return object : RetryableDbTask() {
            override fun run(): Boolean {
                var dbHelper: SQLiteOpenHelper? = null
                try {
                    dbHelper = NoticeEventDbHelper.getInstance(context) ?: return false
                    val db = dbHelper.writableDatabase

                    NoticeEventDao(db).deleteByIds(noticeIDList)
                    return true
                } finally {
                    dbHelper?.close()
                }
            }
        }.runWithRetry() as? Boolean ?: false
    }

    /**
     * Opens a readable database. It returns whatever findLatest yields for the filters, or null
     * when no helper is available.
     */
    override fun getLastNoticeEventData(noticeId: Int?, action: String?, fromCreated: String?): PP3NNoticeEventDBEntity? {
        return object : RetryableDbTask() {
            override fun run(): PP3NNoticeEventDBEntity? {
                var dbHelper: SQLiteOpenHelper? = null
                try {
                    dbHelper = NoticeEventDbHelper.getInstance(context) ?: return null
                    val db = dbHelper.readableDatabase

                    return NoticeEventDao(db).findLatest(noticeId, action, fromCreated)
                } finally {
                    dbHelper?.close()
                }
            }
        }.runWithRetry() as? PP3NNoticeEventDBEntity
    }

    /**
     * -1 is returned both when no helper is available and when runWithRetry's result is not a
     * Long. Callers cannot tell these cases apart from the value.
     */
    override fun registerNoticeEventData(noticeEventData: PP3NNoticeEventDBEntity): Long {
        return object : RetryableDbTask() {
            override fun run(): Long? {
                var dbHelper: SQLiteOpenHelper? = null
                try {
                    dbHelper = NoticeEventDbHelper.getInstance(context) ?: return -1
                    val db = dbHelper.writableDatabase

                    return NoticeEventDao(db).insert(noticeEventData)
                } finally {
                    dbHelper?.close()
                }
            }
        }.runWithRetry() as? Long ?: -1
    }
}
