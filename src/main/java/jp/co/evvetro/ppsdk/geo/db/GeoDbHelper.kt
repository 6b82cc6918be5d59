/*
 * Creates and opens the geo database file at /ppsdk3/db/geo.ppdb under the app files directory.
 * getHelper makes the parent directory first and returns a new helper, or null when that directory
 * cannot be made. On first open, onCreate builds seven tables and their indexes. A version
 * increase leaves the schema as it is, while a downgrade drops every table and rebuilds the empty
 * schema.
 */
package jp.co.evvetro.ppsdk.geo.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.geo.database2.GeoDataAndS3FileDao
import jp.co.evvetro.ppsdk.geo.database2.GeoS3FilePathTable
import java.io.File

/**
 * SQLiteOpenHelperの拡張クラス。
 */
class GeoDbHelper private constructor(context: Context) : BaseDbHelper(context, "/ppsdk3/db/geo.ppdb") {

    companion object Factory {

        /**
         * Synchronized on the companion so concurrent callers do not race on mkdirs, yet each call
         * still returns a new helper instead of reusing one. The path here must match the name
         * passed to BaseDbHelper, because the directory made here is where SQLite creates the
         * file.
         */
        @Synchronized
        fun getHelper(context: Context) : GeoDbHelper? {
            val builder = StringBuilder()
            val file = File(context.filesDir.toString() + builder
                .append("/ppsdk3/db/geo.ppdb").toString())
            val parent = file.parentFile!!

            var done = true
            if (!parent.exists())
                done = parent.mkdirs();
            // done stays true when the directory already exists, so only a failed mkdirs yields
            // null.
            if (done)
                return GeoDbHelper(context)
            return null
        }
    }

    /**
     * SQLiteOpenHelper calls this for a new database, and onDowngrade calls it after dropping the
     * tables. No statement uses IF NOT EXISTS, so every table must be absent first.
     */
    override fun onCreate(db: SQLiteDatabase) {

        var builder = StringBuilder()
        // geo_id is the primary key with no autoincrement, so each insert into geo_data must
        // supply it.
        builder.append("CREATE TABLE ").append("geo_data").append(" ( ")
            .append("created").append(" TEXT NOT NULL, ")
            .append("geo_id").append(" INTEGER PRIMARY KEY UNIQUE NOT NULL, ")
            .append("geo_data").append(" TEXT NOT NULL ")
            .append(" ); ");
        db.execSQL(builder.toString())


        builder = StringBuilder()
        builder.append("CREATE TABLE ").append("geo_s3file_path").append(" ( ")
        // The shared _id fragment ends with a comma, so it goes first and the other columns follow
        // it.
        builder.append(Default.idColumnDefinition())

        // The column names come from GeoS3FilePathTable's constants, which keeps this schema and
        // that class in step.
        builder
            .append("created").append(" TEXT NOT NULL, ")
            .append(GeoS3FilePathTable.Columns.ColumnNames.geoS3FilePathName).append(" TEXT NOT NULL, ")
            .append(GeoS3FilePathTable.Columns.ColumnNames.lastUpdateTimeName).append(" TEXT NOT NULL, ")
            .append(GeoS3FilePathTable.Columns.ColumnNames.geoMeshName).append(" TEXT NOT NULL ")
            .append(" ); ");
        db.execSQL(builder.toString())


        builder = StringBuilder()
        // Each row pairs a path id with a geo id, both stored as TEXT, under its own autoincrement
        // _id; the names come from GeoDataAndS3FileDao.
        builder.append("CREATE TABLE ").append("geo_data_and_s3file").append(" ( ")

        builder.append(Default.idColumnDefinition())

        builder
            .append("created").append(" TEXT NOT NULL, ")
            .append(GeoDataAndS3FileDao.Columns.NAMES.geoS3FilePathIdColumn).append(" TEXT NOT NULL, ")
            .append(GeoDataAndS3FileDao.Columns.NAMES.geoIdColumn).append(" TEXT NOT NULL ")
            .append(" ); ");
        db.execSQL(builder.toString())



        builder = StringBuilder()
        // These columns match what GeoTagDataDao reads and writes; geo_tag_id is the primary key,
        // so inserting an existing id fails.
        builder.append("CREATE TABLE ").append("geo_tag_data").append(" ( ")
            .append("created").append(" TEXT NOT NULL, ")
            .append("geo_tag_id").append(" INTEGER PRIMARY KEY UNIQUE NOT NULL, ")
            .append("geo_tag_name").append(" TEXT NOT NULL ")
            .append(" ); ");
        db.execSQL(builder.toString())



        builder = StringBuilder()
        // Neither geo_tag_id nor geo_id is unique here, so one tag can pair with many geo rows and
        // one geo row with many tags.
        builder.append("CREATE TABLE geo_tag_data_and_geo_data ( ")

        builder.append(Default.idColumnDefinition())

        builder
            .append("created TEXT NOT NULL, ")
            .append("geo_tag_id INTEGER NOT NULL, ")
            .append("geo_id INTEGER NOT NULL ")
            .append(" ); ");
        db.execSQL(builder.toString())



        builder = StringBuilder()
        // inside_push_id is the only column without NOT NULL, so rows may leave it empty.
        builder.append("CREATE TABLE geo_tag_data_and_notice_data ( ")

        builder.append(Default.idColumnDefinition())

        builder
            .append("created TEXT NOT NULL, ")
            .append("geo_tag_id INTEGER NOT NULL, ")
            .append("notice_id INTEGER NOT NULL, ")
            .append("event TEXT NOT NULL, ")
            .append("inside_push_id INTEGER")
            .append(" ); ");
        db.execSQL(builder.toString())



        builder = StringBuilder()
        // geo_id is the primary key, so geo_state keeps one row per geo_id; every column except
        // created and geo_id may be null.
        builder.append("CREATE TABLE ").append("geo_state").append(" ( ")
            .append("created").append(" TEXT NOT NULL, ")
            .append("geo_id").append(" INTEGER PRIMARY KEY NOT NULL,")
            .append("geo_state").append(" TEXT, ")
            .append("geo_at_time").append(" TEXT, ")
            .append("geo_left_time").append(" TEXT, ")
            .append("geo_inside_time").append(" TEXT, ")
            .append("geo_regist_time").append(" TEXT, ")
            .append("geo_remove_time").append(" TEXT ")
            .append(" ); ");
        db.execSQL(builder.toString())



        builder = StringBuilder()
        // The indexes come after all the tables, so each target table already exists when its
        // index is created.
        builder.append("create index geoIDindex on ").append("geo_data").append(" ( ")
            .append("geo_id").append(" ); ")
        db.execSQL(builder.toString())



        builder = StringBuilder()
        builder.append("create index geoS3FilePathindex on ").append("geo_s3file_path").append(" ( ")
            .append(GeoS3FilePathTable.Columns.ColumnNames.geoS3FilePathName).append(" ); ")
        db.execSQL(builder.toString())



        builder = StringBuilder()
        builder.append("create index geoMeshindex on ").append("geo_s3file_path").append(" ( ")
            .append(GeoS3FilePathTable.Columns.ColumnNames.geoMeshName).append(" ); ")
        db.execSQL(builder.toString())



        builder = StringBuilder()
        builder.append("create index geoS3FilePathIDindex on ").append("geo_data_and_s3file").append(" ( ")
            .append(GeoDataAndS3FileDao.Columns.NAMES.geoS3FilePathIdColumn).append(" ); ")
        db.execSQL(builder.toString())


        builder = StringBuilder()
        builder.append("create index geoDataAndS3FileGeoIDindex on ").append("geo_data_and_s3file").append(" ( ")
            .append(GeoDataAndS3FileDao.Columns.NAMES.geoIdColumn).append(" ); ")
        db.execSQL(builder.toString())


        builder = StringBuilder()
        builder.append("create index geoTagDataGeoTagIDindex on ").append("geo_tag_data").append(" ( ")
            .append("geo_tag_id").append(" ); ")
        db.execSQL(builder.toString())



        builder = StringBuilder()
        builder.append("create index geoTagDataAndGeoDataGeoTagIDindex on ").append("geo_tag_data_and_geo_data").append(" ( ")
            .append("geo_tag_id").append(" ); ")
        db.execSQL(builder.toString())



        builder = StringBuilder()
        builder.append("create index geoTagDataAndGeoDataTagIDindex on ").append("geo_tag_data_and_geo_data").append(" ( ")
            .append("geo_id").append(" ); ")
        db.execSQL(builder.toString())



        builder = StringBuilder()
        builder.append("create index geoTagDataAndNoticeDataGeoTagIDindex on ").append("geo_tag_data_and_notice_data").append(" ( ")
            .append("geo_tag_id").append(" ); ")
        db.execSQL(builder.toString())



        builder = StringBuilder()
        builder.append("create index geoTagDataAndNoticeDataInsidePushIDindex on ").append("geo_tag_data_and_notice_data").append(" ( ")
            .append("inside_push_id").append(" ); ")
        db.execSQL(builder.toString())



        builder = StringBuilder()
        builder.append("create index geoStateCreatedindex on ").append("geo_state").append(" ( ")
            .append("created").append(" ); ")
        db.execSQL(builder.toString())



        builder = StringBuilder()
        builder.append("create index geoStateGeoIDindex on ").append("geo_state").append(" ( ")
            .append("geo_id").append(" ); ")
        db.execSQL(builder.toString())
    }

    /**
     * A version increase leaves the existing tables and data untouched, so tables or columns added
     * to onCreate never reach an existing file.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        // なにもしない
    }

    /**
     * All seven tables are dropped before onCreate runs, because its CREATE TABLE statements would
     * fail on existing tables. SQLite drops each table's indexes with it, and every stored row is
     * lost.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        db.execSQL("DROP TABLE IF EXISTS geo_data")
        db.execSQL("DROP TABLE IF EXISTS geo_s3file_path")
        db.execSQL("DROP TABLE IF EXISTS geo_data_and_s3file")
        db.execSQL("DROP TABLE IF EXISTS geo_tag_data")
        db.execSQL("DROP TABLE IF EXISTS geo_tag_data_and_geo_data")
        db.execSQL("DROP TABLE IF EXISTS geo_tag_data_and_notice_data")
        db.execSQL("DROP TABLE IF EXISTS geo_state")

        onCreate(db)
    }
}
