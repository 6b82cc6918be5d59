/*
 * Base class for the SQLite table classes. A subclass passes in its database and table name. It
 * builds SQL by appending WHERE, ORDER BY and LIMIT clauses to the SELECT and DELETE prefixes
 * given here, runs reads through rawQuery, and inserts through insertValues, which stamps each
 * row's creation time.
 */
package jp.co.evvetro.ppsdk.core.reader.table

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

abstract class DbTable protected constructor(protected val db: SQLiteDatabase, private val tableName: String) {

    /**
     * Insert the values and return the row id.
     *
     * @param values should have keys which are same to table columns
     * @return row id
     */
    protected fun insertValues(values: ContentValues): Long {
        // Override value of "created" column.
        val utcTime = if (TextUtils.isEmpty(LocationTable.LOCATION_TIME_FORMAT)) {
            null
        } else {
            val formatter = SimpleDateFormat(LocationTable.LOCATION_TIME_FORMAT, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            formatter.format(Date())
        }
        // This overwrites any created value the caller put, so rows inserted here carry the
        // current UTC time as fixed-width text, and that text sorts in time order.
        values.put(DB_COL_NAME_CREATED, utcTime)
        // SQLiteDatabase.insert returns -1 instead of throwing when the insert fails.
        return db.insert(tableName, null, values)
    }

    protected fun rawQuery(query: String): Cursor {
        return db.rawQuery(query, null)
    }

    fun selectAllSql(): String {
        val sql = StringBuilder()
        sql.append("SELECT")
            .append(" * FROM ")
            .append(tableName)
        return sql.toString()
    }

    fun deleteAllSql(): String {
        val sql = StringBuilder()
        sql.append("DELETE")
            .append(" FROM ")
            .append(tableName)
        return sql.toString()
    }

    companion object {
        protected const val DB_COL_NAME_ID = "_id"

        protected const val DB_COL_NAME_CREATED = "created"
    }
}
