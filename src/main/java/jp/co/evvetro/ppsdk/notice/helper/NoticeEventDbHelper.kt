/*
 * Opens the notice event database file and creates the notice_event table that NoticeEventDao
 * uses, with indexes on created and notice_id matching the Dao's filters and ordering. getInstance
 * ensures the folder exists first and returns null otherwise, building a new helper per call. A
 * downgrade drops the table, losing all stored events, and recreates it empty.
 */
package jp.co.evvetro.ppsdk.notice.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

class NoticeEventDbHelper private constructor(context: Context) : BaseDbHelper(context, "/ppsdk3/db/noticeEvent.ppdb") {
    override fun onCreate(db: SQLiteDatabase) {

        var sqlCreateTbl = StringBuilder()
        // The _id column is built first and spliced into the CREATE statement below; AUTOINCREMENT
        // stops ids from being reused after deletes, and findLatest reads it through
        // BaseColumns._ID.
        sqlCreateTbl.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
        sqlCreateTbl = StringBuilder("CREATE TABLE " + "notice_event" + " ( " + sqlCreateTbl +
                "created" + " TEXT NOT NULL, " +
                "notice_id" + " INTEGER NOT NULL," +
                "notice_action" + " TEXT NOT NULL ")
        sqlCreateTbl.append(" ); ")
        db.execSQL(sqlCreateTbl.toString())
        sqlCreateTbl = StringBuilder()
        sqlCreateTbl.append("create index createdindex on ").append("notice_event").append(" ( ")
        sqlCreateTbl.append("created").append(" ); ")
        db.execSQL(sqlCreateTbl.toString())
        sqlCreateTbl = StringBuilder()
        // The notice database also has an index with this name, but each database is its own file,
        // so they do not clash.
        sqlCreateTbl.append("create index NoticeIDindex on ").append("notice_event").append(" ( ")
        sqlCreateTbl.append("notice_id").append(" ); ")
        db.execSQL(sqlCreateTbl.toString())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        val sqlDropTbl = StringBuilder()
        sqlDropTbl.append("DROP TABLE IF EXISTS ").append("notice_event")
        db.execSQL(sqlDropTbl.toString())
        onCreate(db)
    }

    companion object {
        @Synchronized
        fun getInstance(context: Context): NoticeEventDbHelper? {
            return if (BaseDbHelper.Companion.ensureDirectory(context, "/ppsdk3/db/noticeEvent.ppdb")) {
                NoticeEventDbHelper(context)
            } else null
        }
    }
}
