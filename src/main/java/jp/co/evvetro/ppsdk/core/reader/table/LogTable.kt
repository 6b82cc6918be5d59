/*
 * Stores log entries in the log_data table and reads them back in batches. insertLog writes a
 * typed log string with an immediate flag, and queryLogs returns the newest entries, optionally
 * filtered by that flag. deleteByIds and deleteBefore remove entries by id or by creation time,
 * and count returns the number of rows.
 */
package jp.co.evvetro.ppsdk.core.reader.table

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity

class LogTable(db: SQLiteDatabase) : DbTable(db, LOG_TABLE_NAME) {

    fun insertLog(logType: String, sendImmediate: Boolean, logData: String): Long {
        // Create time.
        val utcTime = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                .run {
                    timeZone = TimeZone.getTimeZone("UTC")
                    format(Date())
                }

        val values = ContentValues().apply {
            put(DB_COL_NAME_LOG_TYPE, logType)
            put(DB_COL_NAME_LOG, logData)
            // The Boolean is stored as 1 or 0, and queryLogs compares the stored value with 1 when
            // reading it back.
            put(DB_COL_NAME_IMMEDIATE, sendImmediate)
            put(DB_COL_NAME_CREATED, utcTime)
        }
        // insertValues overwrites created with its own timestamp in the same format.
        return insertValues(values)
    }

    fun queryLogs(immediate: Boolean?, limit: Int): ArrayList<PP3CLogDBEntity>? {
        val query = StringBuilder(selectAllSql())
        // A null flag applies no filter; true or false becomes WHERE immediate = 1 or 0. For
        // example, true with limit 50 gives SELECT * FROM log_data WHERE immediate = 1 ORDER BY
        // created desc LIMIT 50;
        if (immediate != null) {
            query.append(" WHERE ")
                    .append(DB_COL_NAME_IMMEDIATE)
                    .append(" = ")
                    .append(if (immediate) 1 else 0)
        }
        query.append(" ORDER BY ").append(DB_COL_NAME_CREATED).append(" desc")
                .append(" LIMIT ").append(limit)
                .append(";")
        val logs = ArrayList<PP3CLogDBEntity>()
        val cursor = rawQuery(query.toString())
        try {
            // No matching rows gives an empty list rather than null.
            if (!cursor.moveToFirst()) {
                return logs
            }

            val count = cursor.count
            if (count == 0) {
                return null
            }

            if (count > 0) {
                var i = 0
                // Runs exactly count times, reading the current row before advancing the cursor.
                do {
                    i++
                    logs.add(PP3CLogDBEntity(cursor.getLong(cursor.getColumnIndex(DB_COL_NAME_ID)),
                            cursor.getString(cursor.getColumnIndex(DB_COL_NAME_LOG_TYPE)),
                            cursor.getString(cursor.getColumnIndex(DB_COL_NAME_LOG)),
                            cursor.getInt(cursor.getColumnIndex(DB_COL_NAME_IMMEDIATE)) == 1,
                            cursor.getString(cursor.getColumnIndex(DB_COL_NAME_CREATED))))
                    cursor.moveToNext()
                } while (i < count)
            }
        } finally {
            cursor.close()
        }
        return logs
    }

    /**
     * Same IN-list delete as LocationTable.deleteByIds, but against log_data; it returns true once
     * the statement has executed.
     */
    fun deleteByIds(idList: ArrayList<Long>): Boolean {
        val query = StringBuilder(deleteAllSql())
        val idStr = StringBuilder()
        query.append(" WHERE ").append(DB_COL_NAME_ID).append(" IN").append("(")
        for (entity in idList) {
            if (idStr.isNotEmpty()) {
                idStr.append(", ")
            }
            idStr.append(entity)
        }
        query.append(idStr).append(")").append(";")
        val deleteStatement = db.compileStatement(query.toString())
        try {
            deleteStatement.execute()
        } finally {
            deleteStatement.close()
        }
        return true
    }

    /**
     * Deletes rows whose created text sorts below time. The comparison is between strings, so time
     * must use the yyyy/MM/dd HH:mm:ss.SSS UTC format for the cutoff to follow time order.
     * sqlEscapeString wraps the value as a quoted SQL string literal.
     */
    fun deleteBefore(time: String): Boolean {
        val query = StringBuilder(deleteAllSql())
                .append(" WHERE ").append(DB_COL_NAME_CREATED)
                .append(" < ").append(DatabaseUtils.sqlEscapeString(time)).append(";")

        val deleteStatement = db.compileStatement(query.toString())
        try {
            deleteStatement.execute()
        } finally {
            deleteStatement.close()
        }
        return true
    }

    /**
     * Returns the number of rows in log_data, or 0 when the table is empty.
     */
    fun count(): Int {
        val query = StringBuilder(selectAllSql()).append(";")
        val cursor = rawQuery(query.toString())
        try {
            return if (!cursor.moveToFirst()) {
                0
            } else cursor.count
        } finally {
            cursor.close()
        }
    }

    companion object{
        const val LOG_TABLE_NAME = "log_data"
        const val DB_COL_NAME_LOG_TYPE = "log_type"
        const val DB_COL_NAME_LOG = "log"
        const val DB_COL_NAME_IMMEDIATE = "immediate"
    }
}
