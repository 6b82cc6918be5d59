/*
 * Reads and writes rows of the notice table by building SQL strings on top of DbTable's
 * selectAllQuery and deleteAllQuery. It runs them through rawQuery, insertValues or a compiled
 * statement. Each insert stamps its row with a UTC creation time, which selectOldest sorts on,
 * while selectS3FilePaths pages through rows in S3 file path order. Each select walks its cursor
 * into PP3NNotice entities and closes it with use. String arguments are quoted with
 * DatabaseUtils.sqlEscapeString before they are put into the SQL.
 */
package jp.co.evvetro.ppsdk.notice.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeS3FilePathEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Wrapper operation for Notice Table
 *
 * @param db SQLiteDatabase
 */
class NoticeTable(db: SQLiteDatabase) : DbTable(db, "notice") {

    /**
     * Column names of the notice table, shared by the insert, select and delete builders so that
     * reads and writes use the same keys.
     */
    companion object {
        private const val KEY_CREATED = "created"
        private const val KEY_NOTICE_ID = "notice_id"
        private const val KEY_NOTICE_DATA = "notice_data"
        private const val KEY_LAST_UPDATE_TIME = "last_update_time"
        private const val KEY_NOTICE_S3_FILE_PATH = "notice_s3_file_path"
    }

    /**
     * Insert Data into DB
     */
    fun insertNotice(noticeData: PP3NNoticeDBEntity): Int? {

        // notice data
        val values = ContentValues().apply {
            // creation date with ms getCurrentTime.
            val format =
                SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
            // UTC with Locale.US and fixed-width, zero-padded fields makes this text sort in time
            // order, which the ORDER BY created in selectOldest relies on.
            format.timeZone = TimeZone.getTimeZone("UTC")
            put(KEY_CREATED, format.format(Date()))
            put(KEY_NOTICE_ID, noticeData.noticeID)
            put(KEY_NOTICE_DATA, noticeData.noticeData)
            put(KEY_NOTICE_S3_FILE_PATH, noticeData.noticeS3FilePath)
            put(KEY_LAST_UPDATE_TIME, noticeData.lastUpdateTime)
        }

        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. Any id of 0
        // or more returns the entity's own noticeID, and a failure falls through to null.
        noticeData.run {
            val result = insertValues(values)
            if (-1L < result) {
                return this.noticeID
            }
        }
        return null
    }

    /**
     * Keyset paging: returns at most limit rows whose path is greater, as text, than s3FilePath,
     * in ascending path order. A null s3FilePath becomes an empty quoted string, so the first page
     * starts at the smallest paths. For example, with stored paths a, b and c, calling with "a"
     * and limit 2 gives b then c. The last path of one page is then passed in to get the next
     * page.
     */
    fun selectS3FilePaths(s3FilePath: String?, limit: Int): ArrayList<PP3NNoticeS3FilePathEntity>? {
        // SELECT * FROM notice WHERE notice_s3_file_path > xxx
        // ORDER BY notice_s3_file_path ASC LIMIT x;
        val query = StringBuilder()
            .append(selectAllQuery)
            .append(" WHERE ").append(KEY_NOTICE_S3_FILE_PATH).append(" > ").append(
                DatabaseUtils.sqlEscapeString(s3FilePath ?: "")
            )
            .append(" ORDER BY ").append(KEY_NOTICE_S3_FILE_PATH).append(" ASC ")
            .append(" LIMIT ").append(limit)
            .append(";")
        // When the query matches no row, moveToFirst is false and this empty list is returned
        // rather than null.
        val noticeS3FilePathEntityList = ArrayList<PP3NNoticeS3FilePathEntity>()
        val cursor: Cursor = rawQuery(query.toString())
        cursor.use {
            if (cursor.moveToFirst()) {
                val count = cursor.count
                if (count == 0) {
                    return null
                }
                var index = 0
                if (count <= 0) {
                    return noticeS3FilePathEntityList
                }
                // Reads exactly cursor.count rows, advancing the cursor once per pass, and copies
                // only the path and last update time of each row.
                do {
                    index++
                    val entity = PP3NNoticeS3FilePathEntity()
                    entity.noticeS3FilePath = cursor.getString(
                        cursor.getColumnIndex(
                            KEY_NOTICE_S3_FILE_PATH
                        )
                    )
                    entity.lastUpdateTime = cursor.getString(
                        cursor.getColumnIndex(KEY_LAST_UPDATE_TIME)
                    )
                    noticeS3FilePathEntityList.add(entity)
                    cursor.moveToNext()
                } while (index < count)
            }
        }
        return noticeS3FilePathEntityList
    }

    /**
     * Select by Notice id
     *
     * @param noticeId NoticeID to be selected
     * @return Notice DB Entity
     */
    fun selectByNoticeId(noticeId: Int): PP3NNoticeDBEntity? {
        // SELECT * FROM notice WHERE notice_id = xxxx;
        val query = StringBuilder()
            .append(selectAllQuery)
            .append(" WHERE ").append(KEY_NOTICE_ID).append(" = ").append(noticeId)
            .append(";")
        // Stays null when no row has this notice id.
        var noticeDBEntity: PP3NNoticeDBEntity? = null
        val cursor: Cursor = rawQuery(query.toString())
        cursor.use {
            if (cursor.moveToFirst()) {
                val count: Int = cursor.count
                /**
                 * 該当データなし
                 */
                if (count == 0) {
                    return null
                }
                var index = 0
                if (count <= 0) {
                    return noticeDBEntity
                }
                // If several rows share the id, each pass replaces the entity, so the last row
                // read is the one returned.
                do {
                    index++
                    noticeDBEntity = PP3NNoticeDBEntity()
                    noticeDBEntity.created = cursor.getString(
                        cursor.getColumnIndex(
                            KEY_CREATED
                        )
                    )
                    noticeDBEntity.noticeID = cursor.getInt(
                        cursor.getColumnIndex(KEY_NOTICE_ID)
                    )
                    noticeDBEntity.noticeData = cursor.getString(
                        cursor.getColumnIndex(KEY_NOTICE_DATA)
                    )
                    noticeDBEntity.noticeS3FilePath = cursor.getString(
                        cursor.getColumnIndex(
                            KEY_NOTICE_S3_FILE_PATH
                        )
                    )
                    noticeDBEntity.lastUpdateTime = cursor.getString(
                        cursor.getColumnIndex(
                            KEY_LAST_UPDATE_TIME
                        )
                    )
                    cursor.moveToNext()
                } while (index < count)
            }
        }
        return noticeDBEntity
    }

    /**
     * Select Notice Data
     */
    fun selectOldest(limit: Int): ArrayList<PP3NNoticeDBEntity>? {
        // Selects the oldest rows first by the created text, at most limit of them. The limit is
        // appended as a number, so no quoting is needed.
        val query = StringBuilder()
            .append(selectAllQuery)
            .append(" ORDER BY ").append(KEY_CREATED).append(" ASC ")
            .append(" LIMIT ").append(limit)
            .append(";")
        // An empty table leaves moveToFirst false, and this empty list is returned.
        val noticeDBEntityList = ArrayList<PP3NNoticeDBEntity>()
        val cursor: Cursor = rawQuery(query.toString())
        cursor.use {
            if (cursor.moveToFirst()) {
                val count = cursor.count
                /**
                 * 該当データなし
                 */
                if (count == 0) {
                    return null
                }
                var index = 0
                if (count <= 0) {
                    return noticeDBEntityList
                }
                do {
                    index++
                    val noticeDBEntity = PP3NNoticeDBEntity()
                    noticeDBEntity.created = cursor.getString(
                        cursor.getColumnIndex(
                            KEY_CREATED
                        )
                    )
                    noticeDBEntity.noticeID = cursor.getInt(
                        cursor.getColumnIndex(KEY_NOTICE_ID)
                    )
                    noticeDBEntity.noticeData = cursor.getString(
                        cursor.getColumnIndex(KEY_NOTICE_DATA)
                    )
                    noticeDBEntity.noticeS3FilePath = cursor.getString(
                        cursor.getColumnIndex(
                            KEY_NOTICE_S3_FILE_PATH
                        )
                    )
                    noticeDBEntity.lastUpdateTime = cursor.getString(
                        cursor.getColumnIndex(
                            KEY_LAST_UPDATE_TIME
                        )
                    )
                    noticeDBEntityList.add(noticeDBEntity)
                    cursor.moveToNext()
                } while (index < count)
            }
        }
        return noticeDBEntityList
    }

    /**
     * Delete Notice Data
     */
    fun deleteByS3FilePath(noticeS3FilePath: String): Boolean {
        // Removes every row whose path equals the argument exactly. The escaped value is part of
        // the compiled SQL and is not passed as a bound argument.
        val query = StringBuilder()
            .append(deleteAllQuery)
            .append(" WHERE ")
            .append(KEY_NOTICE_S3_FILE_PATH)
            .append(" = ")
            .append(DatabaseUtils.sqlEscapeString(noticeS3FilePath))
            .append(";")

        //execution
        val stmt = db.compileStatement(query.toString())
        stmt.use {
            // Returns true whenever execute does not throw, including when no row matched. use
            // closes the statement afterwards.
            stmt.execute()
            return true
        }
    }

    /**
     * Count rows in Notice Table
     *
     * @return number of rows, 0 or more
     */
    fun countNotices(): Int {
        val query = StringBuilder(selectAllQuery)
            .append(";").toString()
        // Counts by loading every row and reading cursor.count. An empty table leaves moveToFirst
        // false and gives 0.
        rawQuery(query).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.count
            } else 0
        }
    }
}
