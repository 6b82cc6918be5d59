/*
 * Stores notices in a SQLite table and implements the notice accessor interface with one pattern
 * per method. Each method builds an anonymous RetryableDbTask whose run() gets the helper from
 * NoticeDbHelper, opens a readable or writable database, wraps it in a NoticeTable and delegates
 * the query, closing the helper in a finally block. When the task fails for good, runWithRetry()
 * returns null, and the trailing cast turns that into the method's failure value: null, false or
 * -1. Only registerNoticeData runs more than one statement, and it does so inside a transaction.
 */
package jp.co.evvetro.ppsdk.notice.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import jp.co.evvetro.ppsdk.notice.dao.NoticeTable
import jp.co.evvetro.ppsdk.notice.helper.NoticeDbHelper
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeS3FilePathEntity

/**
 * Holds only the Context used to obtain the helper; no connection is kept between calls, so each
 * method opens and closes the database itself.
 */
internal class NoticeDbAccessor(
    private val context: Context,
) : PP3NNoticeDBAccessorIF {

    /**
     * Noticeテーブルの行をカウントする。
     *
     * @return テーブルに格納されているデータの行数
     */
    override fun countNoticeData(): Int? {
        // Gives null when the helper is unavailable or the task fails, and the safe cast also
        // gives null if run() returns anything other than an Int.
        return object : RetryableDbTask() {
            override fun run(): Any? {
                var helper: SQLiteOpenHelper? = null
                try {
                    // オープン
                    helper = NoticeDbHelper.getInstance(context)
                    if (helper == null) {
                        return null
                    }

                    val db = helper.readableDatabase

                    val noticeTable = NoticeTable(db)

                    val result = noticeTable.countNotices()

                    return result
                } finally {
                    // The close runs on a normal return and on an exception alike, so a retried
                    // attempt starts by opening the database again.
                    helper?.close()
                }
            }
        }.runWithRetry() as? Int
    }

    /**
     * Returns true once deleteByS3FilePath completes, however many rows matched; false means the
     * helper was unavailable or the task failed.
     */
    override fun deleteNoticeDataByNoticeS3FilePath(noticeS3FilePath: String): Boolean {
        return object : RetryableDbTask() {
            override fun run(): Any? {
                var helper: SQLiteOpenHelper? = null
                try {
                    // オープン
                    helper = NoticeDbHelper.getInstance(context)
                    if (helper == null) {
                        return false
                    }

                    val db = helper.writableDatabase

                    val noticeTable = NoticeTable(db)
                    noticeTable.deleteByS3FilePath(noticeS3FilePath)
                } finally {
                    helper?.close()
                }
                return true
            }
        }.runWithRetry() as? Boolean ?: false
    }

    /**
     * Returns null when the helper is missing or the task fails; registerNoticeData treats a null
     * from selectByNoticeId as meaning that no row has that ID.
     */
    override fun getNoticeDataByNoticeID(noticeID: Int): PP3NNoticeDBEntity? {
        return object : RetryableDbTask() {
            override fun run(): Any? {
                var helper: SQLiteOpenHelper? = null
                try {
                    // オープン
                    helper = NoticeDbHelper.getInstance(context)
                    if (helper == null) {
                        return null
                    }

                    val db = helper!!.readableDatabase

                    val noticeTable = NoticeTable(db)

                    val result = noticeTable.selectByNoticeId(noticeID)

                    return result

                } finally {
                    helper?.close()
                }
            }
        }.runWithRetry() as PP3NNoticeDBEntity?
    }

    /**
     * Passes limit straight to selectOldest and returns its list, or null when the helper is
     * missing or the task fails.
     */
    override fun getNoticeDataList(limit: Int): ArrayList<PP3NNoticeDBEntity>? {
        return object : RetryableDbTask() {
            override fun run(): Any? {
                var helper: SQLiteOpenHelper? = null
                try {
                    // オープン
                    helper = NoticeDbHelper.getInstance(context)
                    if (helper == null) {
                        return null
                    }

                    val db = helper!!.readableDatabase

                    val noticeTable = NoticeTable(db)

                    val result = noticeTable.selectOldest(limit)

                    return result
                } finally {
                    helper?.close()
                }
            }
        }.runWithRetry() as ArrayList<PP3NNoticeDBEntity>?
    }

    /**
     * afterS3FilePath may be null and is passed on to selectS3FilePaths as is.
     */
    override fun getNoticeS3FilePathDataList(
        afterS3FilePath: String?,
        limit: Int
    ): ArrayList<PP3NNoticeS3FilePathEntity>? {
        // Returns the list from selectS3FilePaths, or null when the helper is unavailable or the
        // read fails after retries.
        return object : RetryableDbTask() {
            override fun run(): Any? {
                var helper: SQLiteOpenHelper? = null
                try {
                    // オープン
                    helper = NoticeDbHelper.getInstance(context)
                    if (helper == null) {
                        return null
                    }

                    val db = helper.readableDatabase
                    val noticeTable = NoticeTable(db)
                    val result = noticeTable.selectS3FilePaths(afterS3FilePath, limit)
                    return result
                } finally {
                    helper?.close()
                }
            }
        }.runWithRetry() as ArrayList<PP3NNoticeS3FilePathEntity>?
    }

    /**
     * Inserts the notice when no row has its noticeID and otherwise overwrites that row, returning
     * the ID on success or -1 on any failure. Example: if a row with noticeID 42 exists, the
     * update matches notice_id = "42" and 42 is returned; for a new row the ID comes from
     * insertNotice.
     */
    override fun registerNoticeData(noticeData: PP3NNoticeDBEntity): Int {
        return object : RetryableDbTask() {
            override fun run(): Any? {
                var helper: SQLiteOpenHelper? = null
                try {
                    // オープン
                    helper = NoticeDbHelper.getInstance(context)
                    if (helper == null) {
                        return -1
                    }

                    var retNoticeId:Int? = null

                    // The existence check and the insert or update share one exclusive
                    // transaction, so no other writer can add or remove the row between them.
                    val db = helper.writableDatabase
                    // トランザクション開始
                    db.beginTransaction()
                    try {

                        val noticeTable = NoticeTable(db)
                        val result = noticeTable.selectByNoticeId(noticeData.noticeID)
                        if (result == null) {
                            // insert
                            retNoticeId = noticeTable.insertNotice(noticeData)
                            if (retNoticeId == null) {
                                // Returning here skips setTransactionSuccessful, so endTransaction
                                // in the finally rolls the transaction back.
                                return -1
                            }
                        } else {
                            // update
                            val values = ContentValues()
                            run {
                                val df =
                                    SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                                df.timeZone = TimeZone.getTimeZone("UTC")
                                values.put("created", df.format(Date()))
                            }
                            values.put("notice_id", noticeData.noticeID)
                            values.put("notice_data", noticeData.noticeData)
                            values.put("notice_s3_file_path", noticeData.noticeS3FilePath)
                            values.put("last_update_time", noticeData.lastUpdateTime)

                            val whereArgs = arrayOf<String>(
                                noticeData.noticeID.toString()
                            )
                            // The pattern is a non-empty literal, so this always yields a UTC
                            // timestamp, and the put below replaces the created value set earlier
                            // in this branch; an updated row therefore gets its created time reset
                            // to now.
                            val createdDate = run {
                                val format = "yyyy/MM/dd HH:mm:ss.SSS"
                                // Timestamp pattern
                                if (!TextUtils.isEmpty(format)) {
                                    val df = SimpleDateFormat(format, Locale.US)
                                    df.timeZone = TimeZone.getTimeZone("UTC")
                                    df.format(Date())
                                } else {
                                    null
                                }
                            }
                            values.put("created", createdDate)
                            // The ID reaches the SQL only through whereArgs, as a bound text value
                            // for the notice_id placeholder.
                            val result = db.update(
                                noticeTable.tableName,
                                values,
                                "notice_id = ?",
                                whereArgs
                            )

                            // A non-negative affected-row count is taken as success, and the
                            // caller's own ID is returned.
                            if (result >= 0) {
                                retNoticeId = noticeData.noticeID
                            }

                            if (retNoticeId == null) {
                                return -1
                            }
                        }

                        // トランザクション成功マーク
                        db.setTransactionSuccessful()
                    } finally {
                        // トランザクション終了
                        db.endTransaction()
                    }
                    // retNoticeId cannot be null here, because every path that left it null has
                    // already returned -1.
                    return retNoticeId
                } finally {
                    helper?.close()
                }
            }
        }.runWithRetry() as? Int ?: -1
    }

}
