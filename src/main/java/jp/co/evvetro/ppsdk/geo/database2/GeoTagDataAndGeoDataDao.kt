package jp.co.evvetro.ppsdk.geo.database2

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataAndGeoDataDBEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * geo_tag_dataとgeo_dataのマッピングテーブルDB .
 */
class GeoTagDataAndGeoDataDao(
    db: SQLiteDatabase
) : BaseTable(db, TABLE_NAME) {

    /**
     * created is stored as text in this fixed-width, zero-padded UTC format, so comparing the
     * strings orders rows by time, e.g. "09" sorts before "10". listOldest's ORDER BY relies on
     * that, so every writer of created must use this same format.
     */
    private companion object {
        /** テーブル名 */
        const val TABLE_NAME = "geo_tag_data_and_geo_data"
        /** 作成日時于のフォーマット */
        const val CREATED_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS"
    }

    /**
     * 新しいレコードの追加
     *
     * @param geoTagId GeoTagのID
     * @param geoID GeoDataのID
     * @return 保存したレコードID、上記IDが存在しないなど登録出来なかった場合は、 nullが返る
     */
    fun addGeoTagData(geoID: Int, geoTagId: Int): Long? {
        // Locale.US keeps the digits ASCII and UTC removes the device zone, so rows written under
        // different locales or zones still sort together. A new formatter per call shares no
        // SimpleDateFormat state between threads.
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
            // insert's result of -1 is turned into null below; any other value is returned as the
            // row ID.
            values.put("geo_id", geoID)

            // 登録したレコードIDを返す（失敗時はnull）
            return insert(values).let { if (-1 < it) it else null }
        }
    }

    /**
     * 作成日時の古い順にリストを取得
     *
     * @param limit 取得件数
     * @return ArrayList<[PP3GGeoTagDataAndGeoDataDBEntity]> or null
     */
    fun listOldest(
        limit: Int
    ): ArrayList<PP3GGeoTagDataAndGeoDataDBEntity>? {
        // Oldest rows come first. In SQLite a negative LIMIT means no upper bound.
        val sql = StringBuilder(buildSelectSql()).apply {
            // 作成日時の昇順
            append(" ORDER BY ").append("created").append(" ASC ")
            // 取得上限
            append(" LIMIT ").append(limit)
            // SQL最後
            append(";")
        }

        return ArrayList<PP3GGeoTagDataAndGeoDataDBEntity>().apply {
            val cursor = rawQuery(sql.toString())
            try {
                // With no rows moveToFirst fails and an empty list is returned, not null.
                if (cursor.moveToFirst()) {
                    val count = cursor.count
                    if (count == 0) {
                        return null
                    }
                    // i is not read; each pass reads the current row, and moveToNext at the end
                    // advances to the next one.
                    for (i in 0 until count) {
                        val entity = PP3GGeoTagDataAndGeoDataDBEntity()
                        // id
                        entity.id = cursor.getLong(cursor.getColumnIndex("_id"))
                        // 作成日時
                        entity.created = cursor.getString(cursor.getColumnIndex("created"))
                        // GeoTag データのID
                        entity.geoTagID = cursor.getInt(cursor.getColumnIndex("geo_tag_id"))
                        // GeoDataのID
                        entity.geoID = cursor.getInt(cursor.getColumnIndex("geo_id"))
                        // add list
                        add(entity)
                        cursor.moveToNext()
                    }
                }
            } finally {
                // Runs on every exit, including the early return and a failed column lookup.
                cursor.close()
            }
        }
    }

    /**
     * geo idからリストを取得
     *
     * @param geoID null not allowed
     * @param geoTagId geoTagIdがnullの場合、指定geoIDに一致するmappingを取得
     * @return ArrayList<[PP3GGeoTagDataAndGeoDataDBEntity]> or null
     */
    fun listByGeoId(
        geoID: Int,
        geoTagId: Int?
    ): ArrayList<PP3GGeoTagDataAndGeoDataDBEntity>? {
        val sql = StringBuilder(buildSelectSql()).apply {
            // はじまり
            append(" WHERE ")
            // geo ID
            append("geo_id").append(" = ").append(geoID)

            // A null geoTagId drops the second condition, so every mapping for geoID is returned.
            geoTagId?.also {
                // and
                append(" AND ")
                // geo tag ID
                append("geo_tag_id").append(" = ").append(it)
            }

            // SQL最後
            append(";")
        }
        return ArrayList<PP3GGeoTagDataAndGeoDataDBEntity>().apply {
            val cursor = rawQuery(sql.toString())
            try {
                if (cursor.moveToFirst()) {
                    val count = cursor.count
                    if (count == 0) {
                        return null
                    }
                    for (i in 0 until count) {
                        val entity = PP3GGeoTagDataAndGeoDataDBEntity()
                        // id
                        entity.id = cursor.getLong(cursor.getColumnIndex("_id"))
                        // 作成日時
                        entity.created = cursor.getString(cursor.getColumnIndex("created"))
                        // GeoTag データのID
                        entity.geoTagID = cursor.getInt(cursor.getColumnIndex("geo_tag_id"))
                        // GeoDataのID
                        entity.geoID = cursor.getInt(cursor.getColumnIndex("geo_id"))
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
     * 指定GeoIdsのレコードを削除
     *
     * @param geoIds 削除条件のGeoIDs(Integer list)
     * @return true
     */
    fun deleteByGeoIds(geoIds: ArrayList<Int>): Boolean {
        // GeoID list
        val sbGeoIdList = StringBuilder().apply {
            // Joins the IDs as "1, 2, 3". The separator is added only once length is above 0, that
            // is, after the first ID. The IDs are Ints, so they are appended without quoting.
            for (geoId in geoIds) {
                if (0 < length) {
                    append(", ")
                }
                append(geoId)
            }
        }

        val sql = StringBuilder(buildDeleteSql()).apply {
            // はじまり
            append(" WHERE ")
            // 命令
            append("geo_id").append(" IN(").append(sbGeoIdList).append(")")
            // SQL最後
            append(";")
        }

        // This returns true whenever execute returns; failures surface as exceptions from execute,
        // not as false.
        val statement = db.compileStatement(sql.toString())
        try {
            statement.execute()
        } finally {
            statement.close()
        }
        return true
    }

    /**
     * GeoTag Idsに一致する件数のカウント
     *
     * @param geoTagIds GeoTagIDs(Integer list)
     * @return HashMap<テーブル.geo_tag_id, 件数>
     */
    fun countByGeoTagIds(geoTagIds: ArrayList<Int>): HashMap<Int, Int>? {
        // GeoTagID list
        val sbGeoTagIdList = StringBuilder().apply {
            for (geoTagId in geoTagIds) {
                if (0 < length) {
                    append(", ")
                }
                append(geoTagId)
            }
        }

        val sql = StringBuilder(buildSelectSql()).apply {
            // はじまり
            append(" WHERE ")
            // 命令
            append("geo_tag_id").append(" IN(").append(sbGeoTagIdList).append(")")
            // SQL最後
            append(";")
        }

        // Maps each geo_tag_id to its row count. IDs with no rows are absent rather than 0. E.g.
        // rows tagged 3, 3, 5 give {3=2, 5=1}.
        return HashMap<Int, Int>().apply {
            val cursor = rawQuery(sql.toString())
            try {
                if (cursor.moveToFirst()) {
                    val count = cursor.count
                    if (count == 0) {
                        return null
                    }
                    for (i in 0 until count) {
                        // GeoTagID
                        val geoTagId = cursor.getInt(cursor.getColumnIndex("geo_tag_id"))
                        // 件数カウント
                        val currentCount = get(geoTagId)
                        put(geoTagId, if (null == currentCount) 1 else (currentCount + 1))
                        // 次のレコードへ
                        cursor.moveToNext()
                    }
                }
            } finally {
                cursor.close()
            }
        }
    }

    /**
     * GeoTagの作成日時更新
     *
     * @param geoTagId GeoTagのID
     * @param geoID GeoDataのID
     * @return true
     */
    fun updateGeoTagCreated(geoID: Int, geoTagId: Int): Boolean {
        // 作成日時
        val sqlEscapeCreated = DatabaseUtils.sqlEscapeString(SimpleDateFormat(CREATED_FORMAT, Locale.US).apply {
            // sqlEscapeString wraps the timestamp in single quotes, which it needs because it is
            // spliced into the SQL as a string literal, while the IDs are appended as bare
            // integers.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date()))

        // Only created changes, so refreshing a pair moves it to the end of listOldest's
        // oldest-first order.
        val sql = StringBuilder(buildUpdateSql()).apply {
            // set
            append(" SET ")
            // 変更カラムと値
            append("created").append(" = ").append(sqlEscapeCreated)

            // はじまり
            append(" WHERE ")
            // GeoTag ID
            append("geo_tag_id").append(" = ").append(geoTagId)
            // and
            append(" AND ")
            // geo ID
            append("geo_id").append(" = ").append(geoID)

            // SQL最後
            append(";")
        }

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
    fun countGeoTagData(): Int {
        val sql = StringBuilder(buildSelectSql()).apply {
            // SQL最後
            append(";")
        }

        val cursor = rawQuery(sql.toString())
        try {
            // Counts by loading every row of the table; cursor.count is the total.
            return if (cursor.moveToFirst()) cursor.count else 0
        } finally {
            cursor.close()
        }
    }
}
