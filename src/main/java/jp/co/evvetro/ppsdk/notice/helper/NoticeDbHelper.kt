/*
 * Opens the notice database file and defines its notice table, one row per notice id with its
 * data, file path and last update time. getInstance first ensures the folder exists and returns
 * null if it cannot be made; each call builds a new helper, so nothing is cached. A downgrade
 * drops the table and rebuilds it empty through onCreate.
 */
package jp.co.evvetro.ppsdk.notice.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase

class NoticeDbHelper private constructor(context: Context) : BaseDbHelper(context, "/ppsdk3/db/notice.ppdb") {
    override fun onCreate(db: SQLiteDatabase) {
        var sqlCreateTbl = StringBuilder()
        sqlCreateTbl.append("CREATE TABLE ").append("notice").append(" ( ")
        sqlCreateTbl.append("created").append(" TEXT NOT NULL, ")
        // INTEGER PRIMARY KEY makes notice_id the row key, so inserting an id already stored fails
        // instead of adding a second row.
        sqlCreateTbl.append("notice_id").append(" INTEGER PRIMARY KEY UNIQUE NOT NULL,")
        sqlCreateTbl.append("notice_data").append(" TEXT NOT NULL, ")
        sqlCreateTbl.append("notice_s3_file_path").append(" TEXT NOT NULL, ")
        sqlCreateTbl.append("last_update_time").append(" TEXT  NOT NULL ")
        sqlCreateTbl.append(" ); ")
        db.execSQL(sqlCreateTbl.toString())
        sqlCreateTbl = StringBuilder()
        sqlCreateTbl.append("create index NoticeIDindex on ").append("notice").append(" ( ")
        sqlCreateTbl.append("notice_id").append(" ); ")
        db.execSQL(sqlCreateTbl.toString())
        sqlCreateTbl = StringBuilder()
        sqlCreateTbl.append("create index NoticeS3FilePathindex on ").append("notice").append(" ( ")
        sqlCreateTbl.append("notice_s3_file_path").append(" ); ")
        db.execSQL(sqlCreateTbl.toString())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        val sqlDropTbl = StringBuilder()
        sqlDropTbl.append("DROP TABLE IF EXISTS ").append("notice")
        db.execSQL(sqlDropTbl.toString())
        onCreate(db)
    }

    companion object {
        @Synchronized
        fun getInstance(context: Context): NoticeDbHelper? {
            return if (BaseDbHelper.Companion.ensureDirectory(context, "/ppsdk3/db/notice.ppdb")) {
                NoticeDbHelper(context)
            } else null
        }
    }
}
