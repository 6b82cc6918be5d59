/*
 * Stores rows that link a geo tag to a notice, with an event string, an optional inside push id
 * and a created time saved as UTC text. Queries are built by appending clauses to the SQL returned
 * by the inherited buildSelectSql, buildUpdateSql and buildDeleteSql. Reads turn each cursor row
 * into a PP3GGeoTagDataAndNoticeDataDBEntity. updateNoticeCreated rewrites created to the current
 * time, which moves the matched rows to the end of listOldest's oldest-first order. The update and
 * delete methods return true once their statement has executed.
 */
package jp.co.evvetro.ppsdk.geo.database2

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataAndNoticeDataDBEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * geo_tag_dataとnotice_dataのマッピングテーブルDB .
 */
class GeoTagDataAndNoticeDataDao(
    db: SQLiteDatabase
) : BaseTable(db, TABLE_NAME) {

    /**
     * created uses the same fixed-width, zero-padded UTC text format as the geo mapping table, so
     * string order is time order and listOldest's ORDER BY depends on it.
     */
    private companion object {
        /** テーブル名 */
        const val TABLE_NAME = "geo_tag_data_and_notice_data"
        /** 作成日時于のフォーマット */
        const val CREATED_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS"
    }

    /**
     * 新しいレコードの追加
     *
     * @param geoTagId  GeoTagのID
     * @param noticeId  Noticeのid
     * @param event     イベント
     * @param insidePushId 内部プッシュのID
     * @return          保存したレコードID、上記IDが存在しないなど登録出来なかった場合は、 nullが返る
     */
    fun addGeoTagNotice(
            geoTagId: Int,
            noticeId: Int,
            event: String,
            insidePushId: Int?
        ): Long? {
        // A new SimpleDateFormat is made on each call. Locale.US keeps the digits ASCII, and the
        // zero-padded UTC pattern keeps created sortable as text.
        ContentValues().let { values ->
            // 作成日時
            values.put(
                    "created",
                    SimpleDateFormat(CREATED_FORMAT, Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.format(Date())
            )

            // IDの保存
            values.put("geo_tag_id", geoTagId)
            values.put("notice_id", noticeId)
            values.put("event", event)
            // When insidePushId is null, ContentValues stores SQL NULL. The read methods later
            // turn that NULL into -1.
            values.put("inside_push_id", insidePushId)

            // 登録したレコードIDを返す（失敗時はnull）
            return insert(values).let { if (-1 < it) it else null }
        }
    }

    /**
     * 作成日時の古い順にリストを取得
     *
     * @param limit 取得件数
     * @return ArrayList<[PP3GGeoTagDataAndNoticeDataDBEntity]> or null
     */
    fun listOldest(
        limit: Int
    ): ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>? {
        // Oldest rows come first. In SQLite a negative LIMIT means no upper bound.
        val sql = StringBuilder(buildSelectSql()).apply {
            // 作成日時の昇順
            append(" ORDER BY ").append("created").append(" ASC ")
            // 取得上限
            append(" LIMIT ").append(limit)
            // SQL最後
            append(";")
        }

        // If the query finds no rows, moveToFirst returns false and the caller gets an empty list,
        // not null. The return null inside this inline apply would exit listOldest itself.
        return ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>().apply {
            val cursor = rawQuery(sql.toString())
            try {
                if (cursor.moveToFirst()) {
                    val count = cursor.count
                    if (count == 0) {
                        return null
                    }
                    // Reads exactly count rows. The column indexes are looked up again for every
                    // row.
                    for (i in 0 until count) {
                        // Each entity copies every column. A NULL inside_push_id is checked with
                        // isNull before getInt and becomes -1.
                        val entity = PP3GGeoTagDataAndNoticeDataDBEntity()
                        // id
                        entity.id = cursor.getLong(cursor.getColumnIndex("_id"))
                        // 作成日時
                        entity.created = cursor.getString(cursor.getColumnIndex("created"))
                        // GeoTag データのID
                        entity.geoTagID = cursor.getInt(cursor.getColumnIndex("geo_tag_id"))
                        // Noticeのid
                        entity.noticeID = cursor.getInt(cursor.getColumnIndex("notice_id"))
                        // イベント
                        entity.event = cursor.getString(cursor.getColumnIndex("event"))
                        // insidePUshid
                        entity.insidePushID = cursor.getColumnIndex("inside_push_id").let { if (cursor.isNull(it)) -1 else cursor.getInt(it) }

                        // add list
                        add(entity)
                        // The cursor must advance at the end of each pass, or every entity would
                        // repeat the first row.
                        cursor.moveToNext()
                    }
                }
            } finally {
                // Runs in finally, so the cursor is released even if a column getter throws
                // partway through.
                cursor.close()
            }
        }
    }

    /**
     * GeoTagIDからリストを取得
     *
     * @param geoTagId GeoTageのID(null not allowed)
     * @param noticeId nullの場合、指定geoTagIDに一致するmappingを取得
     * @param insidePushId
     * @return ArrayList<[PP3GGeoTagDataAndNoticeDataDBEntity]> or null
     */
    fun listByGeoTagId(
            geoTagId: Int,
            noticeId: Int?,
            insidePushId: Int?,
    ): ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>? {
        // The ids are Ints, so they are appended as plain numeric literals. For example, geoTagId
        // 5, noticeId 7 and insidePushId null produce "WHERE geo_tag_id = 5 AND notice_id = 7;".
        val sql = StringBuilder(buildSelectSql()).apply {
            // はじまり
            append(" WHERE ")
            // GeoTagID
            append("geo_tag_id").append(" = ").append(geoTagId)

            noticeId?.also {
                // and
                append(" AND ")
                // noticeID
                append("notice_id").append(" = ").append(it)
            }

            // A null insidePushId adds no filter, so rows match whatever their inside_push_id,
            // including NULL. A non-null value uses "=", which never matches a NULL column.
            insidePushId?.also {
                // and
                append(" AND ")
                // inpushId
                append("inside_push_id").append(" = ").append(it)
            }

            // SQL最後
            append(";")
        }

        // Maps the rows the same way as listOldest: an empty result gives an empty list, and a
        // NULL inside_push_id becomes -1.
        return ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>().apply {
            val cursor = rawQuery(sql.toString())
            try {
                if (cursor.moveToFirst()) {
                    val count = cursor.count
                    if (count == 0) {
                        return null
                    }
                    for (i in 0 until count) {
                        val entity = PP3GGeoTagDataAndNoticeDataDBEntity()
                        // id
                        entity.id = cursor.getLong(cursor.getColumnIndex("_id"))
                        // 作成日時
                        entity.created = cursor.getString(cursor.getColumnIndex("created"))
                        // GeoTag データのID
                        entity.geoTagID = cursor.getInt(cursor.getColumnIndex("geo_tag_id"))
                        // Noticeのid
                        entity.noticeID = cursor.getInt(cursor.getColumnIndex("notice_id"))
                        // イベント
                        entity.event = cursor.getString(cursor.getColumnIndex("event"))
                        // insidePUshid
                        entity.insidePushID = cursor.getColumnIndex("inside_push_id").let { if (cursor.isNull(it)) -1 else cursor.getInt(it) }

                        // add list
                        add(entity)
                        cursor.moveToNext()
                    }
                }
            } finally {
                cursor.close()
            }
        }
    }

    /**
     * 受信したNoitceの作成日時更新
     *
     * @param geoTagId GeoTageのID
     * @param noticeId Noticeのid
     * @param insidePushId
     * @return true
     */
    fun updateNoticeCreated(geoTagId: Int, noticeId: Int, insidePushId: Int?): Boolean {
        // 作成日時
        val sqlEscapeCreated = DatabaseUtils.sqlEscapeString(SimpleDateFormat(CREATED_FORMAT, Locale.US).apply {
            // Formatting in UTC gives every writer of created the same clock, so oldest-first
            // order does not depend on the device time zone.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date()))

        // The timestamp is text spliced into SQL, so sqlEscapeString quotes it first. Without
        // insidePushId, every row for the geoTagId and noticeId pair is refreshed, whatever its
        // inside_push_id.
        val sql = StringBuilder(buildUpdateSql()).apply {
            // set
            append(" SET ")
            // 変更カラムと値
            append("created").append(" = ").append(sqlEscapeCreated)

            // はじまり
            append(" WHERE ")
            // GeoTagID
            append("geo_tag_id").append(" = ").append(geoTagId)

            // and
            append(" AND ")
            // noticeid
            append("notice_id").append(" = ").append(noticeId)

            // inpushID
            if (insidePushId != null) {
                // and
                append(" AND ")
                // insidePushID
                append("inside_push_id").append(" = ").append(insidePushId)
            }

            // SQL最後
            append(";")
        }

        // execute does not report how many rows changed. The method returns true even when no row
        // matched.
        val statement = db.compileStatement(sql.toString())
        try {
            statement.execute()
        } finally {
            statement.close()
        }
        return true
    }

    /**
     * 指定GeoTagIdsのレコードを削除
     *
     * @param geoTagIds 削除条件のGeoTagIDs(Integer list)
     * @return true
     */
    fun deleteByGeoTagIds(geoTagIds: ArrayList<Int>): Boolean {
        // GeoTagID list
        val sbGeoTagIdList = StringBuilder().apply {
            // Puts ", " only before the second and later ids, so [3, 8] becomes "3, 8". Duplicate
            // ids are written twice, which does not change what IN matches.
            for (geoTagId in geoTagIds) {
                if (0 < length) {
                    append(", ")
                }
                append(geoTagId)
            }
        }

        // For [3, 8] this gives "WHERE geo_tag_id IN(3, 8);". An empty list gives "IN()", which
        // SQLite accepts and which matches no rows.
        val sql = StringBuilder(buildDeleteSql()).apply {
            // はじまり
            append(" WHERE ")
            // 命令
            append("geo_tag_id").append(" IN(").append(sbGeoTagIdList).append(")")
            // SQL最後
            append(";")
        }

        // The statement is closed in finally, even if execute throws. True is returned only when
        // execute completes.
        val statement = db.compileStatement(sql.toString())
        try {
            statement.execute()
        } finally {
            statement.close()
        }
        return true
    }

    /**
     * レコード件数のカウント
     *
     * @return カウント件数
     */
    fun countGeoTagNotice(): Int {
        // Counts by selecting the rows and reading the cursor's count rather than using COUNT(*),
        // so every matching row is fetched.
        val sql = StringBuilder(buildSelectSql()).apply {
            // SQL最後
            append(";")
        }

        val cursor = rawQuery(sql.toString())
        try {
            // moveToFirst is false for an empty table, which gives 0. Otherwise cursor.count is
            // the total number of rows.
            return if (cursor.moveToFirst()) cursor.count else 0
        } finally {
            cursor.close()
        }
    }
}
