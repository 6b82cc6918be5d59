/*
 * Maps location readings to and from SQLite rows. LocationTable writes one row per GPS/Wi-Fi
 * reading into location_data, and it reads, counts and deletes those rows. Two nested classes
 * reuse the DbTable helpers: LocationStringTable returns stored location strings newest first, and
 * TnLocationTable turns tn_location rows into location entities with rounded coordinates. All
 * queries build SQL text by appending clauses to selectAllSql or deleteAllSql, and each cursor or
 * statement is closed in a finally block.
 */
package jp.co.evvetro.ppsdk.core.reader.table

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import kotlin.math.roundToLong

class LocationTable(db: SQLiteDatabase) : DbTable(db, TABLE_NAME) {

    /**
     * This includes information for GPS Location and Wi-Fi Scanning.
     */
    fun insertLocation(locationData: PP3CLocationDBEntity): Long {
        val values = ContentValues()
        val utcTime = SimpleDateFormat(LOCATION_TIME_FORMAT, Locale.US).run {
            timeZone = TimeZone.getTimeZone("UTC")
            format(Date())
        }
        // insertValues replaces this created value with its own timestamp in the same format,
        // taken a moment later.
        values.put(DB_COL_NAME_CREATED, utcTime)
        values.put(DB_COL_NAME_LAT, locationData.lat)
        values.put(DB_COL_NAME_LON, locationData.lon)
        values.put(DB_COL_NAME_HOR_AC, locationData.horAc)
        values.put(DB_COL_NAME_COURSE, locationData.course)
        values.put(DB_COL_NAME_ALT, locationData.alt)
        values.put(DB_COL_NAME_SPD, locationData.spd)
        values.put(DB_COL_NAME_LOCATION_TIME, locationData.locationTime)
        // Stored as an integer; queryOldest reads a value above zero back as true.
        values.put(DB_COL_NAME_COARSE, locationData.coarse)
        values.put(DB_COL_NAME_FINE, locationData.fine)
        values.put(DB_COL_NAME_WIFI_BSSID, locationData.bssid)
        values.put(DB_COL_NAME_WIFI_LEVEL, locationData.level)
        values.put(DB_COL_NAME_WIFI_SSID, locationData.ssid)
        values.put(DB_COL_NAME_WIFI_TIME, locationData.wifiTime)
        values.put(DB_COL_NAME_WIFI_FREQUENCY, locationData.frequency)
        values.put(DB_COL_NAME_WIFI_SUPPLICANT_STATE, locationData.supplicantState)
        values.put(DB_COL_NAME_SOURCE, locationData.source)
        return insertValues(values)
    }

    /**
     * Returns up to limit rows ordered by created ascending, so the oldest come first; created is
     * fixed-width UTC text, so text order matches time order. Wi-Fi fields that are NULL in a row
     * are skipped and keep the entity's defaults. The Range suppression silences the lint warning
     * that getColumnIndex may return -1.
     */
    @SuppressLint("Range")
    fun queryOldest(limit: Int): ArrayList<PP3CLocationDBEntity>? {
        val query = StringBuilder(selectAllSql())
                .append(" ORDER BY ").append(DB_COL_NAME_CREATED).append(" ASC")
                .append(" LIMIT ").append(limit)
                .append(";")
        val rows = ArrayList<PP3CLocationDBEntity>()
        val cursor = rawQuery(query.toString())
        try {
            // An empty result leaves moveToFirst false, and the method returns an empty list
            // rather than null.
            if (!cursor.moveToFirst()) {
                return rows
            }
            val count = cursor.count
            if (count == 0) {
                return null
            }
            if (count > 0) {
                var i = 0
                // The do-while reads the row the cursor is already on and advances afterwards, so
                // it runs exactly count times. For example, limit 100 over a 3-row table gives
                // count 3 and three entities.
                do {
                    i++
                    val data = PP3CLocationDBEntity().apply {
                        id = cursor.getLong(cursor.getColumnIndex(DB_COL_NAME_ID))
                        created = cursor.getString(cursor.getColumnIndex(DB_COL_NAME_CREATED))
                        source = cursor.getString(cursor.getColumnIndex(DB_COL_NAME_SOURCE))
                        lat = cursor.getDouble(cursor.getColumnIndex(DB_COL_NAME_LAT))
                        lon = cursor.getDouble(cursor.getColumnIndex(DB_COL_NAME_LON))
                        horAc = cursor.getFloat(cursor.getColumnIndex(DB_COL_NAME_HOR_AC))
                        course = cursor.getFloat(cursor.getColumnIndex(DB_COL_NAME_COURSE))
                        alt = cursor.getDouble(cursor.getColumnIndex(DB_COL_NAME_ALT))
                        spd = cursor.getFloat(cursor.getColumnIndex(DB_COL_NAME_SPD))
                        locationTime = cursor.getLong(cursor.getColumnIndex(DB_COL_NAME_LOCATION_TIME))
                        // A flag becomes a boolean by testing for a value above zero, so 1 reads
                        // as true and 0 as false.
                        coarse = cursor.getInt(cursor.getColumnIndex(DB_COL_NAME_COARSE)) > 0
                        fine = cursor.getInt(cursor.getColumnIndex(DB_COL_NAME_FINE)) > 0
                        if(!cursor.isNull(cursor.getColumnIndex(DB_COL_NAME_WIFI_BSSID))) {
                            bssid = cursor.getString(cursor.getColumnIndex(DB_COL_NAME_WIFI_BSSID))
                        }
                        if(!cursor.isNull(cursor.getColumnIndex(DB_COL_NAME_WIFI_LEVEL))) {
                            level = cursor.getInt(cursor.getColumnIndex(DB_COL_NAME_WIFI_LEVEL))
                        }
                        if(!cursor.isNull(cursor.getColumnIndex(DB_COL_NAME_WIFI_SSID))) {
                            ssid = cursor.getString(cursor.getColumnIndex(DB_COL_NAME_WIFI_SSID))
                        }
                        if(!cursor.isNull(cursor.getColumnIndex(DB_COL_NAME_WIFI_TIME))) {
                            wifiTime = cursor.getLong(cursor.getColumnIndex(DB_COL_NAME_WIFI_TIME))
                        }
                        if(!cursor.isNull(cursor.getColumnIndex(DB_COL_NAME_WIFI_FREQUENCY))) {
                            frequency = cursor.getInt(cursor.getColumnIndex(DB_COL_NAME_WIFI_FREQUENCY))
                        }
                        if(!cursor.isNull(cursor.getColumnIndex(DB_COL_NAME_WIFI_SUPPLICANT_STATE))) {
                            supplicantState = cursor.getString(cursor.getColumnIndex(DB_COL_NAME_WIFI_SUPPLICANT_STATE))
                        }
                    }
                    rows.add(data)
                    cursor.moveToNext()
                } while (i < count)
            }
        } finally {
            cursor.close()
        }
        return rows
    }

    /**
     * Builds one DELETE with an IN list of the ids. For example, [4, 7, 9] gives DELETE FROM
     * location_data WHERE _id IN(4, 7, 9);. The ids are Long values, so they are appended as plain
     * numbers. The method returns true once execute completes; a failure surfaces as an exception
     * instead.
     */
    fun deleteByIds(idList: ArrayList<Long>): Boolean {
        val query = StringBuilder(deleteAllSql())
        val ids = StringBuilder()
        query.append(" WHERE ").append(DB_COL_NAME_ID).append(" IN").append("(")
        for (id in idList) {
            if (ids.isNotEmpty()) {
                ids.append(", ")
            }
            ids.append(id)
        }
        query.append(ids).append(")").append(";")
        val deleteStatement = db.compileStatement(query.toString())
        try {
            deleteStatement.execute()
        } finally {
            deleteStatement.close()
        }
        return true
    }

    /**
     * Counts rows by selecting the whole table and reading the cursor's row count; an empty table
     * gives 0.
     */
    fun count(): Int {
        val query = StringBuilder(selectAllSql()).append(";")
        val cursor = rawQuery(query.toString())
        try {
            return if (!cursor.moveToFirst()) {
                0
            } else cursor.count
        } finally {
            cursor.close()
        }
    }

    /**
     * Reads the same location_data table through its own column names: _created for ordering and
     * _loc_data for the stored string.
     */
    class LocationStringTable(db: SQLiteDatabase) : DbTable(db, TABLE_NAME) {

        /**
         * Returns up to limit _loc_data strings, newest _created first, using the same
         * count-bounded read loop as queryOldest.
         */
        @SuppressLint("Range")
        fun queryRecentLocationStrings(limit: Int): ArrayList<String> {
            val query = StringBuilder(selectAllSql())
                    .append(" ORDER BY ").append(DB_COL_NAME_INSERTED_AT).append(" DESC")
                    .append(" LIMIT ").append(limit)
                    .append(";")
            val rows = ArrayList<String>()
            val cursor = rawQuery(query.toString())
            try {
                if (!cursor.moveToFirst()) {
                    return rows
                }
                val count = cursor.count
                if (count > 0) {
                    var i = 0
                    do {
                        i++
                        rows.add(cursor.getString(cursor.getColumnIndex(DB_COL_NAME_LOC_DATA)))
                        cursor.moveToNext()
                    } while (i < count)
                }
            } finally {
                cursor.close()
            }
            return rows
        }
    }

    /**
     * Reads the tn_location table, which has latitude, longitude, accuracy and created columns,
     * into the same entity type used for location_data.
     */
    class TnLocationTable(db: SQLiteDatabase) : DbTable(db, TABLE_NAME_FOR_VL) {

        @SuppressLint("Range")
        fun queryRecentEntities(limit: Int): ArrayList<PP3CLocationDBEntity> {
            val query = StringBuilder(selectAllSql())
                    .append(" ORDER BY ").append(DB_COL_NAME_CREATED).append(" DESC")
                    .append(" LIMIT ").append(limit)
                    .append(";")
            val rows = ArrayList<PP3CLocationDBEntity>()
            val cursor = rawQuery(query.toString())
            try {
                if (!cursor.moveToFirst()) {
                    return rows
                }
                val count = cursor.count
                if (count > 0) {
                    var i = 0
                    do {
                        i++
                        val data = PP3CLocationDBEntity().apply {
                            // Every entity from this table gets the fixed source value vl.
                            source = "vl"
                            // Coordinates are rounded to 7 decimal places. For example,
                            // 35.68123456789 times 1e7 is 356812345.6789, which rounds to
                            // 356812346 and divides back to 35.6812346.
                            lat = (cursor.getDouble(cursor.getColumnIndex(DB_COL_NAME_LATITUDE)) * 10000000.0).roundToLong() / 10000000.0
                            lon = (cursor.getDouble(cursor.getColumnIndex(DB_COL_NAME_LONGITUDE)) * 10000000.0).roundToLong() / 10000000.0
                            // Accuracy is rounded to 2 decimal places as a Float. For example,
                            // 12.3456 becomes 1234.56, rounds to 1235 and gives 12.35.
                            horAc = (cursor.getDouble(cursor.getColumnIndex(DB_COL_NAME_ACCURACY)).toFloat() * 100).roundToLong() / 100f
                            // locationTime is the created column read as a long, whereas in
                            // location_data created holds formatted text.
                            locationTime = cursor.getLong(cursor.getColumnIndex(DB_COL_NAME_CREATED))
                        }
                        rows.add(data)
                        cursor.moveToNext()
                    } while (i < count)
                }
            } finally {
                cursor.close()
            }
            return rows
        }
    }

    companion object{

        /**
         * Column names for the location_data rows that insertLocation writes and queryOldest
         * reads.
         */
        const val TABLE_NAME = "location_data"
        const val DB_COL_NAME_LAT = "lat"
        const val DB_COL_NAME_LON = "lon"
        const val DB_COL_NAME_HOR_AC = "hor_ac"
        const val DB_COL_NAME_COURSE = "course"
        const val DB_COL_NAME_ALT = "alt"
        const val DB_COL_NAME_SPD = "spd"
        const val DB_COL_NAME_LOCATION_TIME = "location_time"
        const val DB_COL_NAME_COARSE = "coarse"
        const val DB_COL_NAME_FINE = "fine"
        const val DB_COL_NAME_WIFI_BSSID = "wifi_bssid"
        const val DB_COL_NAME_WIFI_LEVEL = "wifi_level"
        const val DB_COL_NAME_WIFI_SSID = "wifi_ssid"
        const val DB_COL_NAME_WIFI_TIME = "wifi_time"
        const val DB_COL_NAME_WIFI_FREQUENCY = "wifi_frequency"
        const val DB_COL_NAME_WIFI_SUPPLICANT_STATE = "wifi_supplicant_state"
        const val DB_COL_NAME_SOURCE = "source"

        /**
         * UTC timestamp format that DbTable.insertValues also uses; its fixed-width fields make
         * text comparison follow time order.
         */
        const val LOCATION_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS"

        /**
         * Columns of location_data as read by LocationStringTable, followed by the tn_location
         * table and the columns that TnLocationTable reads.
         */
        const val DB_COL_NAME_INSERTED_AT = "_created"
        const val DB_COL_NAME_LOC_DATA = "_loc_data"
        const val TABLE_NAME_FOR_VL = "tn_location"
        const val DB_COL_NAME_LATITUDE = "latitude"
        const val DB_COL_NAME_LONGITUDE = "longitude"
        const val DB_COL_NAME_ACCURACY = "accuracy"
    }
}
