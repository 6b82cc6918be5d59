/*
 * Base for the database helpers. The database name is appended to the app's files directory, so
 * each helper opens an absolute path, and the companion offers directory creation and the shared
 * _id column fragment.
 */
package jp.co.evvetro.ppsdk.core.database2

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

internal abstract class SqliteDbHelper(context: Context, dbName: String, dbVersion: Int) :
  SQLiteOpenHelper(
    context,
    context.filesDir.toString() + dbName,
    null,
    dbVersion
  ) {

  internal companion object UTILS {
    internal fun ensureDirectoryExists(context: Context, dbName: String): Boolean {
      val dbFile = File(context.filesDir.toString() + dbName)
      val dbDir = dbFile.parentFile!!
      if (!dbDir.exists()) {
        // mkdirs also creates missing ancestors, and an existing directory counts as success.
        return dbDir.mkdirs()
      }
      return true
    }

    internal fun getIdColumnDefinition(): String {
      val sb = StringBuilder()
      sb.append("_id")
        .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
      return sb.toString()
    }
  }

}
