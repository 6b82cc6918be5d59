package jp.co.evvetro.ppsdk.notice.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Wrapper for SQLiteDatabase
 *
 * It will be the base class for all tables
 *
 * @param db SQLiteDatabase
 * @param tableName TABLE_NAME
 */
abstract class DbTable protected constructor(protected val db: SQLiteDatabase, val tableName: String) {

    /**
     * SQLiteDatabase.insert returns the new row ID, or -1 on error.
     */
    protected fun insertValues(values: ContentValues) = db.insert(tableName, null, values)

    /**
     * No selection arguments are passed, so callers must put any values, escaped, into the SQL
     * text.
     */
    protected fun rawQuery(query: String): Cursor = db.rawQuery(query, null)

    val selectAllQuery : String
        get() = "SELECT * FROM $tableName"

    /**
     * Without an appended WHERE clause this removes every row.
     */
    val deleteAllQuery: String
        get() = "DELETE FROM $tableName"
}
