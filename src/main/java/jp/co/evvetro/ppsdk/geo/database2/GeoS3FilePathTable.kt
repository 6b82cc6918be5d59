/*
 * Stores and reads rows of the geo_s3file_path table, each holding a path, a last-update value, a
 * mesh value and a "created" timestamp written at insert time. Each read appends WHERE, ORDER BY
 * or LIMIT clauses to the base class's select text, runs it through rawQuery, copies cursor rows
 * into PP3GGeoS3FilePathDBEntity objects and closes the cursor in a finally block. Rows can be
 * read oldest first, paged in path order, looked up or deleted by exact path, and counted.
 */
package jp.co.evvetro.ppsdk.geo.database2

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity

internal class GeoS3FilePathTable(db: SQLiteDatabase) : BaseTable(db, "geo_s3file_path") {

    interface Columns : BaseColumns {
        object ColumnNames {
            const val geoS3FilePathName = "geo_s3_file_path"
            const val lastUpdateTimeName = "last_update_time"
            const val geoMeshName = "geo_mesh"
        }
        /**
         * Exposes the ColumnNames object as Columns.columns, which is how every method here names
         * its columns.
         */
        companion object {
            val columns: ColumnNames = ColumnNames
        }
    }

    /**
     * geoS3FilePathを登録
     **/
    fun insert(
        geoS3FilePath: String,
        lastUpdateTime: String,
        mesh: String
    ): Long {

        val values = ContentValues()
        // A fixed pattern in the US locale and UTC gives zero-padded, fixed-width text, so sorting
        // "created" as strings matches time order; for example "09:05:03.007" sorts before
        // "10:00:00.000".
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        // created is filled here rather than by the caller, and getOldestEntries orders by it.
        values.put("created", format.format(Date()))
        values.put(Columns.columns.geoS3FilePathName, geoS3FilePath)
        values.put(Columns.columns.lastUpdateTimeName, lastUpdateTime)
        values.put(Columns.columns.geoMeshName, mesh)

        return insert(values)
    }

    /**
     * Returns up to limit rows with the smallest created values, that is, the earliest inserted.
     * An empty list comes back when the query finds no rows.
     */
    fun getOldestEntries(limit: Int): ArrayList<PP3GGeoS3FilePathDBEntity>? {
        // 作成日時の古い順に件数上限まで取得
        val sql = StringBuilder(buildSelectSql())
            .append(" ORDER BY ")
            .append("created")
            .append(" ASC ")
            .append(" LIMIT ")
            .append(limit)
            .append(";")

        val entities = ArrayList<PP3GGeoS3FilePathDBEntity>()

        val cursor = rawQuery(sql.toString())
        try {
            // moveToFirst is false when the query finds no rows, so the empty list is returned
            // before any row is read.
            if (!cursor.moveToFirst()) return entities

            val count = cursor.count
            if (count == 0) return null

            // The cursor is advanced once per iteration after the row is read, so count iterations
            // visit each row once, starting from the first.
            repeat(count) {
                val entry = PP3GGeoS3FilePathDBEntity()
                entry.id = cursor.getLong(cursor.getColumnIndex("_id"))
                entry.created = cursor.getString(cursor.getColumnIndex("created"))
                entry.geoS3FilePath =
                    cursor.getString(cursor.getColumnIndex(Columns.columns.geoS3FilePathName))
                entry.lastUpdateTime =
                    cursor.getString(cursor.getColumnIndex(Columns.columns.lastUpdateTimeName))
                entities.add(entry)
                cursor.moveToNext()
            }
            return entities
        } finally {
            cursor.close()
        }
    }

    /**
     * @param lastSendFilePath このfilePathより後のものを取得する
     * @param limit 件数上限
     */
    fun getPageAfter(lastSendFilePath: String?, limit: Int): ArrayList<PP3GGeoS3FilePathDBEntity>? {
        // filePath順に件数上限まで取得
        val sql = StringBuilder(buildSelectSql())
            .append(" WHERE ")
            .append(Columns.columns.geoS3FilePathName + " > ")
            .append(DatabaseUtils.sqlEscapeString(lastSendFilePath ?: ""))
            .append(" ORDER BY ")
            .append(Columns.columns.geoS3FilePathName)
            .append(" ASC ")
            .append(" LIMIT ")
            .append(limit)
            .append(";")

        // Rows come in ascending path order, strictly after lastSendFilePath, so passing the last
        // path of one page fetches the next. For example, with paths a, b, c and d and a limit of
        // 2, asking after "b" gives c and d. A null argument is escaped as an empty string.
        val entities = ArrayList<PP3GGeoS3FilePathDBEntity>()

        val cursor = rawQuery(sql.toString())
        try {
            if (!cursor.moveToFirst()) return entities

            val count = cursor.count
            if (count == 0) return null

            repeat(count) {
                val entry = PP3GGeoS3FilePathDBEntity()
                entry.id = cursor.getLong(cursor.getColumnIndex("_id"))
                entry.created = cursor.getString(cursor.getColumnIndex("created"))
                entry.geoS3FilePath =
                    cursor.getString(cursor.getColumnIndex(Columns.columns.geoS3FilePathName))
                entry.lastUpdateTime =
                    cursor.getString(cursor.getColumnIndex(Columns.columns.lastUpdateTimeName))
                // Unlike getOldestEntries, this method also copies geoMesh into each entity.
                entry.geoMesh =
                    cursor.getString(cursor.getColumnIndex(Columns.columns.geoMeshName))
                entities.add(entry)
                cursor.moveToNext()
            }
            return entities
        } finally {
            cursor.close()
        }
    }

    /**
     * filePathをもとに一つの要素を取得
     * @param geoS3FilePath 検索するfilePath
     */
    fun findByGeoS3FilePath(geoS3FilePath: String): PP3GGeoS3FilePathDBEntity? {
        // sqlEscapeString wraps the path in single quotes and doubles any quote inside it, so the
        // path goes into the statement as one string literal.
        val sql = StringBuilder(buildSelectSql())
            .append(" WHERE ")
            .append(Columns.columns.geoS3FilePathName + " = ")
            .append(DatabaseUtils.sqlEscapeString(geoS3FilePath))
            .append(";")

        val entity = PP3GGeoS3FilePathDBEntity()

        val cursor = rawQuery(sql.toString())
        try {
            // When no row matches, the new entity is returned with its fields unset rather than
            // null.
            if (!cursor.moveToFirst()) return entity

            val count = cursor.count
            if (count == 0) return null

            // If several rows share the path, each one overwrites the same entity, so the last row
            // read wins.
            repeat(count) {
                entity.id = cursor.getLong(cursor.getColumnIndex("_id"))
                entity.created = cursor.getString(cursor.getColumnIndex("created"))
                entity.geoS3FilePath =
                    cursor.getString(cursor.getColumnIndex(Columns.columns.geoS3FilePathName))
                entity.lastUpdateTime =
                    cursor.getString(cursor.getColumnIndex(Columns.columns.lastUpdateTimeName))
                entity.geoMesh =
                    cursor.getString(cursor.getColumnIndex(Columns.columns.geoMeshName))
                cursor.moveToNext()
            }
            return entity
        } finally {
            cursor.close()
        }
    }

    /**
     * S3FilePathをもとに要素を削除
     */
    fun deleteByGeoS3FilePath(geoS3FilePath: String): Boolean {
        // Removes every row whose path equals the argument.
        val sql = StringBuilder(buildDeleteSql())
            .append(" WHERE ")
            .append(Columns.columns.geoS3FilePathName + " = ")
            .append(DatabaseUtils.sqlEscapeString(geoS3FilePath))
            .append(";")

        val statement = db.compileStatement(sql.toString())
        try {
            statement.execute()
        } finally {
            statement.close()
        }
        // Returns true whenever execute does not throw, whether or not any row matched.
        return true
    }

    /**
     * ローカルキャッシュ件数を返却
     * @return キャッシュの件数
     */
    fun count(): Int {
        // データベースから全リストを取得
        val sql = StringBuilder(buildSelectSql())
            .append(";")

        val cursor = rawQuery(sql.toString())

        return try {
            // The count comes from a full SELECT over every row; it is 0 when moveToFirst finds
            // nothing.
            if (!cursor.moveToFirst()) 0 else cursor.count
        } finally {
            cursor.close()
        }
    }
}
