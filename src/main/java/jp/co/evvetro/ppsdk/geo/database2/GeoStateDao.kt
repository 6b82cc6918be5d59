package jp.co.evvetro.ppsdk.geo.database2

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity

/**
 * Data-access object over the "geo_state" table. Each row maps to one PP3GGeoStateDBEntity, and
 * each finder reads its rows into a fresh ArrayList. Every write stamps the "created" column,
 * which findEarliest and deleteBefore depend on.
 */
class GeoStateDao(db: SQLiteDatabase): BaseTable(db, "geo_state") {

    /**
     * Returns geoStateData.geoID when the insert result is greater than -1, and null otherwise;
     * the "created" value is always the current time rather than anything carried by geoStateData.
     */
    fun insertState(geoStateData: PP3GGeoStateDBEntity): Int? {
        val cv = ContentValues()
        // The pattern is fixed-width, zero-padded and ordered from largest unit to smallest, so
        // comparing the strings as text gives the same order as comparing the times; ORDER BY
        // created and the "<" test in deleteBefore rely on that.
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        // Using UTC keeps stamps written on devices in different time zones comparable with each
        // other.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        cv.put("created", sdf.format(Date()))
        cv.put("geo_id", geoStateData.geoID)
        cv.put("geo_state", geoStateData.geoState)
        cv.put("geo_at_time", geoStateData.geoAtTime)
        cv.put("geo_left_time", geoStateData.geoLeftTime)
        cv.put("geo_inside_time", geoStateData.geoInsideTime)
        cv.put("geo_regist_time", geoStateData.geoRegistTime)
        cv.put("geo_remove_time", geoStateData.geoRemoveTime)

        // The inner "return" leaves the function directly, so the result is the same as if the
        // if-expression's value were returned.
        return if (-1L < this.insert(cv)) {
            return(geoStateData.geoID)
        } else {
            null
        }
    }

    /**
     * Reads state through geo_data and the geo_tag_data_and_geo_data link table for one tag;
     * because geo_state is LEFT JOINed, a geo_data row with no state row still produces an entity,
     * with its state columns read from nulls.
     */
    fun findByTagId(geoTagID: Int): ArrayList<PP3GGeoStateDBEntity>? {
        // The only value built into the text is geoTagID, an Int, so the WHERE clause holds
        // nothing but its digits.
        val sql = StringBuilder("SELECT * FROM geo_data").append(" LEFT JOIN ")
            .append("geo_tag_data_and_geo_data").append(" ON ").append("geo_data.geo_id").append(" = ")
            .append("geo_tag_data_and_geo_data.geo_id").append(" LEFT JOIN ").append("geo_state").append(" ON ")
            .append("geo_data.geo_id").append(" = ").append("geo_state.geo_id").append(" WHERE ")
            .append("geo_tag_data_and_geo_data.geo_tag_id").append(" = ").append(geoTagID).append(";").toString()
        val retStateList = ArrayList<PP3GGeoStateDBEntity>()
        // The use block closes the cursor on every exit, including the early returns inside it.
        this.rawQuery(sql).use { geoCursor ->
            if (!geoCursor.moveToFirst()) {
                // A query that matches nothing gives an empty list, not null.
                return retStateList
            } else {
                // Column indexes are looked up once, before the loop, and the same indexes are
                // reused for every row.
                val geoIDIdx = geoCursor.getColumnIndex("geo_id")
                val geoStateIdx = geoCursor.getColumnIndex("geo_state")
                val geoAtTimeIdx = geoCursor.getColumnIndex("geo_at_time")
                val geoLeftTimeIdx = geoCursor.getColumnIndex("geo_left_time")
                val geoInsideTimeIdx = geoCursor.getColumnIndex("geo_inside_time")
                val geoRegistTimeIdx = geoCursor.getColumnIndex("geo_regist_time")
                val geoRemoveTimeIdx = geoCursor.getColumnIndex("geo_remove_time")
                val geoStateCreateTimeIdx = geoCursor.getColumnIndex("created")
                when(geoCursor.count) {
                    0 -> {
                        return null
                    }
                    else -> {
                        // The cursor already sits on row 0 after moveToFirst, so each pass reads
                        // the current row and then advances; with count 3 it reads rows 0, 1 and
                        // 2, and the last moveToNext moves past the end without a read.
                        for (i in 1..geoCursor.count) {
                            val geoState = PP3GGeoStateDBEntity()
                            geoState.created = geoCursor.getString(geoStateCreateTimeIdx)
                            geoState.geoID = geoCursor.getInt(geoIDIdx)
                            geoState.geoState = geoCursor.getString(geoStateIdx)
                            geoState.geoAtTime = geoCursor.getString(geoAtTimeIdx)
                            geoState.geoLeftTime = geoCursor.getString(geoLeftTimeIdx)
                            geoState.geoInsideTime = geoCursor.getString(geoInsideTimeIdx)
                            geoState.geoRegistTime = geoCursor.getString(geoRegistTimeIdx)
                            geoState.geoRemoveTime = geoCursor.getString(geoRemoveTimeIdx)

                            retStateList.add(geoState)
                            geoCursor.moveToNext()
                        }
                    }
                }
            }
        }
        return retStateList
    }

    /**
     * Builds "geo_id IN(...)" from the list; for [3, 7, 9] the query ends with "WHERE geo_id IN(3,
     * 7, 9);". Only rows whose geo_id is in the list are returned, and ids with no row simply add
     * nothing.
     */
    fun findByIds(geoIDList: ArrayList<Int>): ArrayList<PP3GGeoStateDBEntity>? {
        val sql = StringBuilder(buildSelectSql())
        val geoIDs = StringBuilder()
        val selectSql = sql.append(" WHERE ")
            .append("geo_id").append(" IN(")
        for (geoID in geoIDList) {
            // Puts a separator only before the second and later ids, using the builder's length as
            // the "not first" test.
            if(0 < geoIDs.length) {
                geoIDs.append(", ")
            }
            geoIDs.append(geoID)
        }
        selectSql.append(geoIDs).append(")").append(";")
        val strSql = selectSql.toString()
        val retStateList = ArrayList<PP3GGeoStateDBEntity>()
        // Cursor handling matches findByTagId: an empty result gives an empty list, and the rows
        // are copied one at a time until count is reached.
        this.rawQuery(strSql).use { geoCursor ->
            if (!geoCursor.moveToFirst()) {
                return retStateList
            } else {
                val geoIDIdx = geoCursor.getColumnIndex("geo_id")
                val geoStateIdx = geoCursor.getColumnIndex("geo_state")
                val geoAtTimeIdx = geoCursor.getColumnIndex("geo_at_time")
                val geoLeftTimeIdx = geoCursor.getColumnIndex("geo_left_time")
                val geoInsideTimeIdx = geoCursor.getColumnIndex("geo_inside_time")
                val geoRegistTimeIdx = geoCursor.getColumnIndex("geo_regist_time")
                val geoRemoveTimeIdx = geoCursor.getColumnIndex("geo_remove_time")
                val geoStateCreateTimeIdx = geoCursor.getColumnIndex("created")
                when(geoCursor.count) {
                    0 -> {
                        return null
                    }
                    else -> {
                        for (i in 1..geoCursor.count) {
                            val geoState = PP3GGeoStateDBEntity()
                            geoState.created = geoCursor.getString(geoStateCreateTimeIdx)
                            geoState.geoID = geoCursor.getInt(geoIDIdx)
                            geoState.geoState = geoCursor.getString(geoStateIdx)
                            geoState.geoAtTime = geoCursor.getString(geoAtTimeIdx)
                            geoState.geoLeftTime = geoCursor.getString(geoLeftTimeIdx)
                            geoState.geoInsideTime = geoCursor.getString(geoInsideTimeIdx)
                            geoState.geoRegistTime = geoCursor.getString(geoRegistTimeIdx)
                            geoState.geoRemoveTime = geoCursor.getString(geoRemoveTimeIdx)

                            retStateList.add(geoState)
                            geoCursor.moveToNext()
                        }
                    }
                }
            }
        }
        return retStateList
    }

    /**
     * Rewrites every column of the rows whose geo_id matches, including "created". Each update
     * therefore moves the row later in findEarliest's order and shields it from a deleteBefore
     * threshold that falls before the update.
     */
    fun updateState(geoStateData: PP3GGeoStateDBEntity): Int? {
        val cv = ContentValues()
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        cv.put("created", sdf.format(Date()))
        cv.put("geo_id", geoStateData.geoID)
        cv.put("geo_state", geoStateData.geoState)
        cv.put("geo_at_time", geoStateData.geoAtTime)
        cv.put("geo_left_time", geoStateData.geoLeftTime)
        cv.put("geo_inside_time", geoStateData.geoInsideTime)
        cv.put("geo_regist_time", geoStateData.geoRegistTime)
        cv.put("geo_remove_time", geoStateData.geoRemoveTime)

        // geo_id is passed as a bound argument instead of being placed in the SQL text.
        return if (0 <= this.update(cv, "geo_id = ?",
                arrayOf(geoStateData.geoID.toString()))) {
            // Any count of zero or more returns the id, so an update that matched no row still
            // returns geoStateData.geoID.
            return(geoStateData.geoID)
        } else {
            null
        }
    }

    /**
     * get earliest number of state data
     *
     * @param   recNum      number to get record
     * @return  state data list
     */
    fun findEarliest(recNum: Int): ArrayList<PP3GGeoStateDBEntity>? {
        val retStateList = ArrayList<PP3GGeoStateDBEntity>()
        // Sorting on the text stamp in ascending order puts the oldest writes first; with recNum
        // 5, at most the five oldest rows come back.
        val sql = StringBuilder(buildSelectSql()).append(" ORDER BY ").append("created").append(" ASC")
            .append(" LIMIT ").append(recNum).append(";").toString()
        this.rawQuery(sql).use { geoCursor ->
            if (!geoCursor.moveToFirst()) {
                return retStateList
            } else {
                val geoIDIdx = geoCursor.getColumnIndex("geo_id")
                val geoStateIdx = geoCursor.getColumnIndex("geo_state")
                val geoAtTimeIdx = geoCursor.getColumnIndex("geo_at_time")
                val geoLeftTimeIdx = geoCursor.getColumnIndex("geo_left_time")
                val geoInsideTimeIdx = geoCursor.getColumnIndex("geo_inside_time")
                val geoRegistTimeIdx = geoCursor.getColumnIndex("geo_regist_time")
                val geoRemoveTimeIdx = geoCursor.getColumnIndex("geo_remove_time")
                val geoStateCreateTimeIdx = geoCursor.getColumnIndex("created")
                when(geoCursor.count) {
                    0 -> {
                        return null
                    }
                    else -> {
                        for (i in 1..geoCursor.count) {
                            val geoState = PP3GGeoStateDBEntity()
                            geoState.created = geoCursor.getString(geoStateCreateTimeIdx)
                            geoState.geoID = geoCursor.getInt(geoIDIdx)
                            geoState.geoState = geoCursor.getString(geoStateIdx)
                            geoState.geoAtTime = geoCursor.getString(geoAtTimeIdx)
                            geoState.geoLeftTime = geoCursor.getString(geoLeftTimeIdx)
                            geoState.geoInsideTime = geoCursor.getString(geoInsideTimeIdx)
                            geoState.geoRegistTime = geoCursor.getString(geoRegistTimeIdx)
                            geoState.geoRemoveTime = geoCursor.getString(geoRemoveTimeIdx)

                            retStateList.add(geoState)
                            geoCursor.moveToNext()
                        }
                    }
                }
            }
        }
        return retStateList
    }

    /**
     * delete old state data
     *
     * @param   beforeTime      threshold time compared with the created column
     * @return  always true (No value is required)
     */
    fun deleteBefore(beforeTime: String): Boolean {
        // sqlEscapeString wraps beforeTime in single quotes and doubles any quote inside it. The
        // comparison is done on text, so beforeTime must use the same "yyyy/MM/dd HH:mm:ss.SSS"
        // UTC form as "created" for the cutoff to match the intended time.
        val sql = StringBuilder(buildDeleteSql()).append(" WHERE ").append("created")
            .append(" < ").append(DatabaseUtils.sqlEscapeString(beforeTime)).append(";").toString()
        // The statement is compiled, run once and then closed by use; the number of rows deleted
        // is not read.
        this.db.compileStatement(sql).use { st ->
            st.execute()
        }
        return true
    }

    /**
     * delete some state data
     *
     * @param   geoIDList       list of delete target geo id
     * @return  always true (No value is required)
     */
    fun deleteByIds(geoIDList: ArrayList<Int>): Boolean {
        // Builds the same comma-separated IN list as findByIds, but inside a delete statement.
        val sql = StringBuilder(buildDeleteSql())
        val geoIDs = StringBuilder()
        val deleteSql = sql.append(" WHERE ")
            .append("geo_id").append(" IN(")
        for (geoID in geoIDList) {
            if(0 < geoIDs.length) {
                geoIDs.append(", ")
            }
            geoIDs.append(geoID)
        }
        deleteSql.append(geoIDs).append(")").append(";")
        val strSql = deleteSql.toString()

        this.db.compileStatement(strSql).use { st ->
            st.execute()
        }
        return true
    }

    /**
     * count record number
     *
     * @return  record number
     */
    fun countRows(): Int {
        // Counts rows by fetching every row and reading the cursor's count, so the cost grows with
        // the size of the table.
        val sql = StringBuilder(buildSelectSql()).append(";").toString()
        this.rawQuery(sql).use { geoCursor ->
            return if (geoCursor.moveToFirst()) {
                geoCursor.count
            } else {
                // count no data when cursor is empty
                0
            }
        }
    }
}
