/*
 * Base for SQLite tables bound to one database and one table name. Subclasses write rows through
 * insert and update, which stamp a "created" column with the current UTC time. They build
 * statements from the SELECT, UPDATE and DELETE prefixes returned here, adding their own clauses.
 */
package jp.co.evvetro.ppsdk.geo.database2

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

abstract class BaseTable protected constructor(protected val db: SQLiteDatabase, private val name: String) {
    protected fun update(values: ContentValues, whereClause: String, whereArgs: Array<String>): Int {
        // Updates also overwrite "created" with the update time, so the column holds the time of
        // the last write.
        values.put("created", formatCurrentTime("yyyy/MM/dd HH:mm:ss.SSS"))
        return db.update(name, values, whereClause, whereArgs)
    }

    protected fun insert(values: ContentValues): Long {
        values.put("created", formatCurrentTime("yyyy/MM/dd HH:mm:ss.SSS"))
        return db.insert(name, null, values)
    }

    protected fun rawQuery(sql: String): Cursor {
        return db.rawQuery(sql, null)
    }

    fun buildSelectSql(): String {
        return "SELECT * FROM $name"
    }

    fun buildUpdateSql(): String {
        return "UPDATE $name"
    }

    fun buildDeleteSql(): String {
        return "DELETE FROM $name"
    }

    companion object {
        /**
         * 時刻フォーマット
         * @param format
         * @return String 指定のフォーマットによる時刻文字列
         */
        fun formatCurrentTime(format: String): String? {
            if (TextUtils.isEmpty(format)) {
                return null
            }
            // Locale.US keeps the digits Latin whatever the device locale, and the time is given
            // in UTC rather than local time.
            val sdf = SimpleDateFormat(format, Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return sdf.format(Date())
        }
    }
}
