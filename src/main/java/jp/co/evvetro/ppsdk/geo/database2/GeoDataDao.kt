/*
 * Each method builds SQL over geo_data and binds its values as ? parameters, and readList turns
 * each result cursor into PP3GGeoDataDBEntity objects and closes it. The mesh and inside-push
 * lookups reach geo_data through the link tables geo_data_and_s3file and
 * geo_tag_data_and_geo_data.
 */
package jp.co.evvetro.ppsdk.geo.database2

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDataDBEntity

/**
 * Geoデータテーブル(geo_data)DB. 1行にジオエリア1件のJSONを持つ。
 */
class GeoDataDao(db: SQLiteDatabase) : BaseTable(db, "geo_data") {

    /**
     * ジオデータを登録
     * @return 登録したジオID(失敗時はnull)
     */
    fun saveGeoData(geoId: Int, geoData: String): Int? {
        val values = ContentValues()
        values.put("geo_id", geoId)
        values.put("geo_data", geoData)
        // Returns the geoId it was given, not the row id; insert's -1 becomes null.
        return if (-1L < insert(values)) geoId else null
    }

    /**
     * ジオデータを上書き
     * @return 更新したジオID(失敗時はnull)
     */
    fun updateGeoData(geoId: Int, geoData: String): Int? {
        val values = ContentValues()
        values.put("geo_data", geoData)
        // update returns the number of rows changed, so a geo_id with no row yields 0 and still
        // returns geoId.
        return if (0 <= update(values, "geo_id = ?", arrayOf(geoId.toString()))) geoId else null
    }

    /**
     * 作成日時の古い順に件数上限まで取得
     */
    fun findOldest(limit: Int): ArrayList<PP3GGeoDataDBEntity>? {
        // The limit is bound as a string parameter.
        return readList(db.rawQuery("${buildSelectSql()} ORDER BY created ASC LIMIT ?;", arrayOf(limit.toString())))
    }

    /**
     * ジオIDのリストに一致するジオデータを取得
     */
    fun findByGeoIds(geoIdList: ArrayList<Int>): ArrayList<PP3GGeoDataDBEntity>? {
        val sql = "${buildSelectSql()} WHERE geo_id IN(${placeholders(geoIdList.size)});"
        return readList(db.rawQuery(sql, geoIdList.map { it.toString() }.toTypedArray()))
    }

    /**
     * メッシュコードのリストに含まれるS3ファイル(geo_s3file_path.geo_mesh)から登録されたジオデータを取得
     */
    fun findByMeshList(meshList: ArrayList<String>): ArrayList<PP3GGeoDataDBEntity>? {
        // DISTINCT drops repeats when one geo is linked to several S3 files in the listed meshes.
        val sql = "SELECT DISTINCT geo_data.* FROM geo_data" +
            " INNER JOIN geo_data_and_s3file ON geo_data.geo_id = geo_data_and_s3file.geo_id" +
            " INNER JOIN geo_s3file_path ON geo_s3file_path._id = geo_data_and_s3file.geo_s3_file_path_id" +
            " WHERE geo_s3file_path.geo_mesh IN(${placeholders(meshList.size)});"
        return readList(db.rawQuery(sql, meshList.toTypedArray()))
    }

    /**
     * インサイド発行IDを持つ通知のジオタグが付いたジオデータを取得
     */
    fun findByInsidePushId(insidePushId: Int): ArrayList<PP3GGeoDataDBEntity>? {
        // Joins geo to tag to notice links; DISTINCT drops a geo reached through several tags.
        val sql = "SELECT DISTINCT geo_data.* FROM geo_data" +
            " INNER JOIN geo_tag_data_and_geo_data ON geo_data.geo_id = geo_tag_data_and_geo_data.geo_id" +
            " INNER JOIN geo_tag_data_and_notice_data ON geo_tag_data_and_geo_data.geo_tag_id = geo_tag_data_and_notice_data.geo_tag_id" +
            " WHERE geo_tag_data_and_notice_data.inside_push_id = ?;"
        return readList(db.rawQuery(sql, arrayOf(insidePushId.toString())))
    }

    /**
     * ジオIDのリストに一致するジオデータを削除
     */
    fun deleteByGeoIds(geoIdList: ArrayList<Int>): Boolean {
        // Returns true whatever the number of rows deleted, including none.
        db.delete("geo_data", "geo_id IN(${placeholders(geoIdList.size)})", geoIdList.map { it.toString() }.toTypedArray())
        return true
    }

    /**
     * 件数を返却
     */
    fun count(): Int {
        // moveToFirst fails only on an empty cursor, giving 0; otherwise count is the number of
        // rows the select returns.
        rawQuery("${buildSelectSql()};").use { cursor ->
            return if (cursor.moveToFirst()) cursor.count else 0
        }
    }

    /**
     * placeholders(3) gives "?, ?, ?", and placeholders(0) gives an empty string.
     */
    private fun placeholders(count: Int): String = List(count) { "?" }.joinToString(", ")

    private fun readList(cursor: Cursor): ArrayList<PP3GGeoDataDBEntity> {
        val list = ArrayList<PP3GGeoDataDBEntity>()
        // use closes the cursor even when a column is missing and getColumnIndexOrThrow throws.
        cursor.use {
            while (it.moveToNext()) {
                val entity = PP3GGeoDataDBEntity()
                entity.created = it.getString(it.getColumnIndexOrThrow("created"))
                entity.geoID = it.getInt(it.getColumnIndexOrThrow("geo_id"))
                entity.geoData = it.getString(it.getColumnIndexOrThrow("geo_data"))
                list.add(entity)
            }
        }
        return list
    }
}
