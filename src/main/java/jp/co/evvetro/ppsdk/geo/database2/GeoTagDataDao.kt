/*
 * Reads and writes rows of the geo_tag_data table, keyed by geo_tag_id, through the insert,
 * update, rawQuery and SQL-building helpers and the db handle inherited from BaseTable. Writes
 * stamp the created column with the current UTC time. Reads copy the created, geo_tag_id and
 * geo_tag_name columns into PP3GGeoTagDataDBEntity objects. findOldest, count and deleteByIds let
 * a caller find the earliest-stamped tags and remove them by id.
 */
package jp.co.evvetro.ppsdk.geo.database2

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataDBEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class GeoTagDataDao : BaseTable {

    internal constructor(db: SQLiteDatabase) : super(db, "geo_tag_data")

    fun insertGeoTag(id: Int, geoTagName: String) : Int? {
        val contentValues = ContentValues()
        // The fixed-width, zero-padded fields from year to milliseconds make the text sort in time
        // order, which the ORDER BY created in findOldest relies on; UTC and Locale.US keep that
        // true whatever the device time zone or locale.
        val df = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        df.timeZone = TimeZone.getTimeZone("UTC")
        contentValues.put("created", df.format(Date()))
        contentValues.put("geo_tag_id", id)
        contentValues.put("geo_tag_name", geoTagName)
        // Any insert result above -1 counts as success and returns the caller's own id; otherwise
        // the result is null.
        if (-1L < insert(contentValues))
            return id
        return null
    }

    fun updateGeoTag(id: Int, geoTagName: String) : Int? {
        val contentValues = ContentValues()
        val df = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        df.timeZone = TimeZone.getTimeZone("UTC")
        // created is refreshed on every update, so an updated tag moves to the newest end of
        // findOldest's order.
        contentValues.put("created", df.format(Date()))
        contentValues.put("geo_tag_id", id)
        contentValues.put("geo_tag_name", geoTagName)
        val count = update(contentValues, "geo_tag_id = ?", arrayOf("$id"))
        // Any non-negative affected-row count returns the id, including 0 when no row has that
        // geo_tag_id.
        if (0 <= count)
            return id
        return null
    }

    fun findById(id: Int) : PP3GGeoTagDataDBEntity? {
        var sql = StringBuilder(buildSelectSql())
        sql.append(" WHERE ")
        sql.append("geo_tag_id").append(" = ").append(id)
        sql.append(";")

        val entity = PP3GGeoTagDataDBEntity()
        // use closes the cursor on every exit, including the early return inside the block.
        // geo_tag_id is the primary key, so at most one row matches; if none does, the new entity
        // is returned with nothing copied into it.
        this.rawQuery(sql.toString()).use { cursor ->
            if (cursor.moveToFirst()) {
                var index = 0
                val length = cursor.count
                if (length == 0)
                    return null
                while (index < length) {
                    index++
                    entity.created = cursor.getString(cursor.getColumnIndex("created"))
                    entity.geoTagID = cursor.getInt(cursor.getColumnIndex("geo_tag_id"))
                    entity.geoTagName = cursor.getString(cursor.getColumnIndex("geo_tag_name"))
                    cursor.moveToNext()
                }
            }
        }
        return entity
    }

    fun findOldest(limit: Int) : ArrayList<PP3GGeoTagDataDBEntity>? {
        var sql = StringBuilder(buildSelectSql())
        sql.append(" ORDER BY ")
        sql.append("created").append(" ASC ")
        sql.append(" LIMIT ").append(limit)
        sql.append(";")

        val entityList = arrayListOf<PP3GGeoTagDataDBEntity>()
        this.rawQuery(sql.toString()).use { cursor ->
            if (cursor.moveToFirst()) {
                var index = 0
                val length = cursor.count
                if (length == 0)
                    return null
                while (index < length) {
                    index++
                    val entity = PP3GGeoTagDataDBEntity()
                    entity.created = cursor.getString(cursor.getColumnIndex("created"))
                    entity.geoTagID = cursor.getInt(cursor.getColumnIndex("geo_tag_id"))
                    entity.geoTagName = cursor.getString(cursor.getColumnIndex("geo_tag_name"))
                    entityList.add(entity)
                    cursor.moveToNext()
                }
            }
        }
        // An empty table skips the block, so the result is an empty list, not null.
        return entityList
    }

    fun count() : Int {
        var sql = StringBuilder(buildSelectSql())
        sql.append(";")
        var rows = 0
        this.rawQuery(sql.toString()).use { cursor ->
            if (cursor.moveToFirst()) {
                rows = cursor.count
            }
        }
        return rows
    }

    fun deleteByIds(geoTagIDList: ArrayList<Int>) : Boolean {
        var sql = StringBuilder(buildDeleteSql())
        sql.append(" WHERE ")
        var targetIds = StringBuilder()
        sql.append("geo_tag_id").append(" IN(")
        // For the list [3, 7] the loop builds "3, 7", giving geo_tag_id IN(3, 7); a comma goes
        // only before the second and later values.
        for (value in geoTagIDList) {
            if (0 < targetIds.length) {
                targetIds.append(", ")
            }
            targetIds.append(value)
        }
        sql.append(targetIds).append(")")
        sql.append(";")
        // The statement is closed in finally even when execute throws, and the exception then
        // propagates instead of reaching the return.
        val statement = this.db.compileStatement(sql.toString())
        try {
            statement.execute()
        } finally {
            statement.close()
        }
        return true // 件数が0でもtrueとする
    }

}
