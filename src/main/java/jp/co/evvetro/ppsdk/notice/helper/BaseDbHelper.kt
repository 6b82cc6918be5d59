/*
 * Base for the SQLite helpers: each database file sits at filesDir plus dbName with schema version
 * 1, and ensureDirectory prepares its folder before opening.
 */
package jp.co.evvetro.ppsdk.notice.helper

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

abstract class BaseDbHelper(context: Context, dbName: String) : SQLiteOpenHelper(context, context.filesDir.toString() + dbName, null, 1) {
    companion object {
        // Creates the database's parent directory if it does not exist yet
        fun ensureDirectory(context: Context, dbName: String): Boolean {
            // dbName starts with a slash, so concatenation lands inside filesDir.
            val file = File(context.filesDir.toString() + dbName)
            val directory = file.parentFile!!
            if (!directory.exists()) {
                return directory.mkdirs()
            }
            return true
        }
    }
}
