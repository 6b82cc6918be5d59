/*
 * Base for the geo SQLite helpers: it opens the database at a path under the app files directory
 * at PP3GConst.GEO_DATABASE_VERSION and supplies the shared _id column definition.
 */
package jp.co.evvetro.ppsdk.geo.db

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import jp.co.evvetro.ppsdk.geo.consts.PP3GConst

abstract class BaseDbHelper : SQLiteOpenHelper {

    companion object Default {

        fun idColumnDefinition() : String {
            val builder = StringBuilder()
            // The trailing comma means at least one more column must follow this fragment.
            builder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
            return builder.toString()
        }
    }

    constructor(context: Context, dbName: String) : super(context, context.filesDir.toString() + dbName, null, PP3GConst.GEO_DATABASE_VERSION)
}
