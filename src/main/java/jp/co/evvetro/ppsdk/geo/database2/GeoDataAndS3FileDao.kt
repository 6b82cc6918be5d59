/*
 * Links geo records to S3 file path ids in the "geo_data_and_s3file" table, each row stamped with
 * a UTC creation time. Rows are added one at a time by insertRecord, read back oldest first or by
 * path id, tallied per geo id, and deleted in bulk by path id. Each query appends its clauses to
 * the text from buildSelectSql or buildDeleteSql and runs it through rawQuery or a compiled
 * statement, and every cursor is closed by use.
 */
package jp.co.evvetro.ppsdk.geo.database2

import android.database.sqlite.SQLiteDatabase
import android.content.ContentValues
import android.provider.BaseColumns
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDataAndS3FileDBEntity

class GeoDataAndS3FileDao(db: SQLiteDatabase) : BaseTable(db, "geo_data_and_s3file") {

    /**
     * レコードを追加する。
     * 作成日時は UTC時刻をミリ秒までの文字列にして格納する。
     * pattern は yyyy/MM/dd HH:mm:ss.SSS
     * timeZone は UTC
     *
     * @return 追加結果
     */
    fun insertRecord(geoS3FilePathId : Long, geoId : Int) : Long{

        val values = ContentValues()

        // UTC時刻（ミリ秒）でレコード作成日時を格納
        val formatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        values.put("created", formatter.format(Date()))

        values.put(Columns.NAMES.geoS3FilePathIdColumn, geoS3FilePathId)
        values.put(Columns.NAMES.geoIdColumn, geoId)

        // The result of BaseTable's insert is passed back unchanged.
        return insert(values)
    }

    /**
     * 古い順に取得する
     *
     * @param limit 検索リミット
     * @return エンティティリスト
     */
    fun selectOldest(limit: Int): ArrayList<PP3GGeoDataAndS3FileDBEntity>? {
        // The limit is appended as a number, so limit 5 gives "ORDER BY created ASC LIMIT 5;".
        // Rows created in the same millisecond have equal keys, so their order is not fixed.
        val sb = StringBuilder(buildSelectSql())
            .append(" ORDER BY ").append("created").append(" ASC ")
            .append(" LIMIT ").append(limit).append(";")
        // When no row matches, moveToFirst fails and this empty list is returned, not null.
        val resultList: ArrayList<PP3GGeoDataAndS3FileDBEntity> = ArrayList<PP3GGeoDataAndS3FileDBEntity>()

        rawQuery(sb.toString()).use { cursor ->
            if (cursor.moveToFirst()) {
                val size = cursor.count
                if (size == 0) {
                    return null
                }
                // Reads exactly count rows from the first row, moving the cursor once after each.
                // Column indexes are looked up again on every row.
                for (i in 0 until size) {

                    val entity = PP3GGeoDataAndS3FileDBEntity()

                    entity.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))
                    entity.created = cursor.getString(cursor.getColumnIndex("created"))
                    entity.geoS3FilePathID = cursor.getLong(cursor.getColumnIndex(Columns.NAMES.geoS3FilePathIdColumn))
                    entity.geoID = cursor.getInt((cursor.getColumnIndex(Columns.NAMES.geoIdColumn)))

                    resultList.add(entity)
                    cursor.moveToNext()
                }
            }
        }
        return resultList
    }

    fun findByGeoS3FilePathId(geoS3FilePathId : Long): ArrayList<PP3GGeoDataAndS3FileDBEntity>? {
        // The id is appended as a number, giving e.g. "geo_s3_file_path_id = 42;".
        val sql = StringBuilder(buildSelectSql())
            .append(" WHERE ")
            .append(
                "${Columns.NAMES.geoS3FilePathIdColumn}" + " = "
            )
            .append(geoS3FilePathId)
            .append(";")

        // An empty list is returned when no row has this path id.
        val resultList: ArrayList<PP3GGeoDataAndS3FileDBEntity> = ArrayList<PP3GGeoDataAndS3FileDBEntity>()
        rawQuery(sql.toString()).use { cursor ->
            if (cursor.moveToFirst()) {
                val size = cursor.count
                if (size == 0) {
                    return null
                }
                for (i in 0 until size) {

                    val entity = PP3GGeoDataAndS3FileDBEntity()

                    entity.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))
                    entity.created = cursor.getString(cursor.getColumnIndex("created"))
                    entity.geoS3FilePathID = cursor.getLong(cursor.getColumnIndex(Columns.NAMES.geoS3FilePathIdColumn))
                    entity.geoID = cursor.getInt((cursor.getColumnIndex(Columns.NAMES.geoIdColumn)))

                    resultList.add(entity)
                    cursor.moveToNext()
                }
            }
        }
        return resultList
    }

    fun countByGeoIds(geoIDList : ArrayList<Int>): HashMap<Int, Int>? {
        val sql = StringBuilder(buildSelectSql())
            .append(" WHERE ")
            .append(
                "${Columns.NAMES.geoIdColumn}" + " IN("
            )

        // Builds the comma-separated IN list. Only items after the first get a separator, so [3,
        // 7, 3] becomes "3, 7, 3".
        val idsBuilder = StringBuilder()
        for (id in geoIDList) {
            if (idsBuilder.isNotEmpty()) {
                idsBuilder.append(", ")
            }
            idsBuilder.append(id)
        }

        sql.append(idsBuilder).append(")").append(";")

        // Geo ids that match no row are left out of the map, not stored as 0.
        val resultMap = HashMap<Int, Int>()
        rawQuery(sql.toString()).use { cursor ->
            if (cursor.moveToFirst()) {
                val size = cursor.count
                if (size == 0) {
                    return null
                }

                // Counts the rows per geo id, so rows with geo_id 3, 3, 7 give {3=2, 7=1}.
                for (i in 0 until size) {
                    val geoId = cursor.getInt(cursor.getColumnIndex(Columns.NAMES.geoIdColumn))
                    val count: Int = resultMap[geoId] ?: 0
                    resultMap[geoId] = count + 1
                    cursor.moveToNext()
                }
            }
        }
        return resultMap
    }

    fun deleteByGeoS3FilePathIds(geoS3FilePathIDList : ArrayList<Long>): Boolean {
        val sql = StringBuilder(buildDeleteSql())
            .append(" WHERE ")
            .append(
                "${Columns.NAMES.geoS3FilePathIdColumn}" + " IN("
            )

        // Same list building as countByGeoIds, using path ids.
        val idsBuilder = StringBuilder()
        for (id in geoS3FilePathIDList) {
            if (idsBuilder.isNotEmpty()) {
                idsBuilder.append(", ")
            }
            idsBuilder.append(id)
        }

        sql.append(idsBuilder).append(")").append(";")


        // True is returned once execute finishes without an exception. The number of deleted rows
        // is not checked, so a list with no matches still returns true.
        db.compileStatement(sql.toString()).use {
            it.execute()
            return true
        }
    }


    /**
     * テーブル全行の件数カウントを行う
     *
     * @return 全行の件数
     */
    fun countRows(): Int {
        var count = 0
        // Fetches every row and takes cursor.count; the result is 0 when the table is empty.
        val sql = StringBuilder(buildSelectSql())
            .append(";")

        rawQuery(sql.toString()).use { cursor ->
            if (cursor.moveToFirst()) {
                count = cursor.count
            }
        }

        return count
    }

    /**
     * Column names shared by all queries here, alongside BaseColumns._ID and the literal
     * "created".
     */
    interface Columns : BaseColumns {
        /**
         *  カラム名
         */
        companion object NAMES {
            val geoS3FilePathIdColumn = "geo_s3_file_path_id"
            val geoIdColumn = "geo_id"
        }
    }
}
