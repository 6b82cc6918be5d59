/*
 * Stores and queries notice action events in the notice_event table, using the query and insert
 * helpers inherited from DbTable. insert stamps a row with UTC time text when the entity has none.
 * count, findLatest and deleteBefore compare that text as strings, so the fixed-width, zero-padded
 * pattern keeps text order equal to time order. count and findLatest build the same optional WHERE
 * clause: each non-null filter adds one AND-joined condition, and text values are escaped. Cursors
 * and statements are closed in finally blocks, and errors reach the caller.
 */
package jp.co.evvetro.ppsdk.notice.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.provider.BaseColumns
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity

class NoticeEventDao (db: SQLiteDatabase
) : DbTable(db, "notice_event") {
    /**
     * Column names of notice_event. toString returns the raw name so the constants go straight
     * into SQL and ContentValues, and they must match the columns NoticeEventDbHelper creates.
     */
    private enum class Key(private val value: String) {
        CREATED("created"),

        NOTICE_ID("notice_id"),

        NOTICE_ACTION("notice_action");

        override fun toString(): String {
            return value
        }
    }
    /**
     * Adds one event and returns insertValues' result; _id is not set here, so the table's
     * AUTOINCREMENT assigns it.
     */
    fun insert(noticeEventData: PP3NNoticeEventDBEntity): Long {
        val values = ContentValues()
        val created: String
        if (noticeEventData.created != null) {
            created = noticeEventData.created!!
        } else {
            // Default to the current time in UTC
            val df = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
            // UTC puts stamps from devices in different zones on one scale, and Locale.US keeps
            // the digits ASCII so string comparison holds.
            df.timeZone = TimeZone.getTimeZone("UTC")
            val nowDate = Date()
            created = df.format(nowDate)
        }

        values.put(Key.CREATED.toString(), created)
        values.put(Key.NOTICE_ID.toString(), noticeEventData.noticeID)
        values.put(Key.NOTICE_ACTION.toString(), noticeEventData.noticeAction)
        return insertValues(values)
    }

    /**
     * Counts rows matching the non-null filters; all null counts the whole table. Example: notice
     * = 7, action = null, fromCreated = "X" gives WHERE notice_id = 7 AND created >= 'X'. Never
     * returns null; no match gives 0.
     */
    fun count(notice: Int?, action: String?, fromCreated: String?): Int? {
        var sqlReq: StringBuilder? = StringBuilder(selectAllQuery)
        if (notice != null || action != null || fromCreated != null) {
            sqlReq!!.append(" WHERE ")
            if (notice != null) {
                sqlReq.append(Key.NOTICE_ID.toString())
                sqlReq.append(" = ").append(notice)
                // AND is appended only when a later filter follows, so the clause never ends on a
                // dangling AND.
                if (action != null || fromCreated != null) {
                    sqlReq.append(" AND ")
                }
            }
            if (action != null) {
                sqlReq.append(Key.NOTICE_ACTION.toString())
                // sqlEscapeString quotes the text and doubles inner single quotes, so the value
                // cannot close the literal early.
                sqlReq.append(" = ").append(DatabaseUtils.sqlEscapeString(action))
                if (fromCreated != null) {
                    sqlReq.append(" AND ")
                }
            }
            if (fromCreated != null) {
                sqlReq.append(Key.CREATED.toString())
                sqlReq.append(" >= ").append(DatabaseUtils.sqlEscapeString(fromCreated))
            }
        }
        sqlReq = sqlReq!!.append(";")
        var cursor: Cursor? = null
        var result = 0
        try {
            cursor = rawQuery(sqlReq.toString())
            // moveToFirst fails on an empty result, leaving 0; otherwise cursor.count is the
            // number of matching rows.
            if (cursor.moveToFirst()) {
                result = cursor.count
            }
        } catch (e: Exception) {
            throw e
        } finally {
            cursor?.close()
        }
        return result
    }

    /**
     * Deletes events whose notice_id is in the list; [3, 5] gives notice_id IN(3, 5);. An empty
     * list gives IN(), which SQLite accepts and matches nothing. Returns true whenever execution
     * does not throw.
     */
    fun deleteByIds(noticeIDList: ArrayList<Int>): Boolean {
        val sqlReq: StringBuilder = StringBuilder(deleteAllQuery)
        val ids = StringBuilder()
        sqlReq.append(" WHERE ").append("notice_id IN(")
        for (id in noticeIDList) {
            if (ids.isNotEmpty()) {
                ids.append(", ")
            }
            ids.append(id)
        }
        sqlReq.append(ids).append(")")
        sqlReq.append(";")
        var statement: SQLiteStatement? = null
        try {
            statement = db.compileStatement(sqlReq.toString())
            statement!!.execute()
        } catch (e: Exception) {
            throw e
        } finally {
            statement?.close()
        }
        return true
    }

    // Returns the most recently created event matching the given filters, or null
    fun findLatest(notice: Int?, action: String?, fromCreated: String?): PP3NNoticeEventDBEntity? {
        var cursor: Cursor? = null
        var cursorCount = 0
        var result: PP3NNoticeEventDBEntity? = null
        try {
            val sqlReq = StringBuilder(selectAllQuery)
            if (notice != null || action != null || fromCreated != null) {
                sqlReq.append(" WHERE ")
                if (notice != null) {
                    sqlReq.append(Key.NOTICE_ID.toString())
                    sqlReq.append(" = ").append(notice)
                    if (action != null || fromCreated != null) {
                        sqlReq.append(" AND ")
                    }
                }
                if (action != null) {
                    sqlReq.append(Key.NOTICE_ACTION.toString())
                    sqlReq.append(" = ").append(DatabaseUtils.sqlEscapeString(action))
                    if (fromCreated != null) {
                        sqlReq.append(" AND ")
                    }
                }
                if (fromCreated != null) {
                    sqlReq.append(Key.CREATED.toString())
                    sqlReq.append(" >= ").append(DatabaseUtils.sqlEscapeString(fromCreated))
                }
            }

            // Sorting created descending and keeping one row picks the newest match; rows with
            // equal created text leave the choice to SQLite.
            sqlReq.append(" ORDER BY ")
                .append(Key.CREATED)
                .append(" DESC ")
                .append(" LIMIT ").append(1)
            sqlReq.append(";")

            cursor = rawQuery(sqlReq.toString())
            if (cursor.moveToFirst()) {
                cursorCount = cursor.count
            }
            // An empty result returns null at once; the finally block still closes the cursor.
            if (cursorCount == 0) { return null }
            var count = 0
            if (cursorCount > 0) {
                // With LIMIT 1 this loop reads a single row, copying its columns by name into a
                // new entity.
                do {
                    count = count + 1
                    val readData = PP3NNoticeEventDBEntity()
                    readData.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))
                    readData.created = cursor.getString(cursor.getColumnIndex(Key.CREATED.toString()))
                    readData.noticeID = cursor.getInt(cursor.getColumnIndex(Key.NOTICE_ID.toString()))
                    readData.noticeAction = cursor.getString(cursor.getColumnIndex(Key.NOTICE_ACTION.toString()))
                    result = readData
                    cursor.moveToNext()
                } while (count < cursorCount)
            }
        } catch (e: Exception) {
            throw e
        } finally {
            cursor?.close()
        }
        return result
    }

    /**
     * Removes events whose created text sorts before time; the comparison is strict, so a row
     * equal to time is kept. time must use insert's pattern for the cut to follow time order.
     */
    fun deleteBefore(time: String): Boolean {
        val sqlReq: StringBuilder = StringBuilder(deleteAllQuery)
        sqlReq.append(" WHERE ").append(Key.CREATED.toString())
        sqlReq.append(" < ").append(DatabaseUtils.sqlEscapeString(time))
        sqlReq.append(";")
        var statement: SQLiteStatement? = null
        try {
            statement = db.compileStatement(sqlReq.toString())
            statement!!.execute()
       } catch (e: Exception) {
            throw e
        } finally {
            statement?.close()
        }
        return true
    }
}
