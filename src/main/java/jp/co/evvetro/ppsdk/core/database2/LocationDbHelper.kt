/*
 * Opens the location SQLite database under the app's files directory and manages its schema. A new
 * database gets the location_data table with an index on created. An upgrade from version 1 adds
 * the source, coarse and fine columns, and a downgrade drops and rebuilds the table, discarding
 * its rows. The synchronized Factory is the only way to obtain the main helper and returns null
 * when its directory can't be made. The nested helpers open older location files at fixed version
 * 2, are handed out only when those files already exist, and their empty callbacks leave the
 * schema untouched.
 */
package jp.co.evvetro.ppsdk.core.database2

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import jp.co.evvetro.ppsdk.core.consts.PP3CConst

/***********
 * 位置情報用
 ***********/
internal class LocationDbHelper private constructor(context: Context) :
  SqliteDbHelper(context, "/ppsdk3/db/location.ppdb", PP3CConst.LOCATION_DATABASE_VERSION) {

  /**
   * These names are shared by onCreate and onUpgrade, so both address the same table and columns.
   */
  val tableName = "location_data"
  val coarseLocationColumnName = "coarse"
  val fineLocationColumnName = "fine"
  val sourceColumnName = "source"

  override fun onCreate(db: SQLiteDatabase) {
    // 位置情報のテーブル作成
    db.execSQL(StringBuilder().apply {
      // create table location_data ( _id created lat lon hor_ac course alt spd location_time coarse fine wifi_bssid wifi_level wifi_ssid wifi_time wifi_frequency wifi_supplicant_state source );
      append("CREATE TABLE $tableName ( ")
      // The shared fragment ends in a comma and a space, so the next column is appended directly.
      append(getIdColumnDefinition())

      append("created TEXT NOT NULL, ")
      append("lat REAL NOT NULL, ")
      append("lon REAL NOT NULL, ")
      append("hor_ac REAL NOT NULL, ")
      append("course REAL NOT NULL, ")
      append("alt REAL NOT NULL, ")
      append("spd REAL NOT NULL, ")
      append("location_time TEXT NOT NULL, ")
      // Unlike the position columns, coarse and fine may be null.
      append("$coarseLocationColumnName INTEGER, ")
      append("$fineLocationColumnName INTEGER, ")
      append("wifi_bssid TEXT, ")
      append("wifi_level INTEGER, ")
      append("wifi_ssid TEXT, ")
      append("wifi_time TEXT, ")
      append("wifi_frequency INTEGER, ")
      append("wifi_supplicant_state TEXT, ")
      // The last column has no trailing comma before the closing parenthesis.
      append("$sourceColumnName TEXT NOT NULL ")
      append("); ")
    }.toString())
    // 位置情報のテーブルにcreatedのインデックスを付与
    db.execSQL(StringBuilder().apply {
      // create index createdindex on location_data ( created );
      append("create index createdindex on $tableName ( created ); ")
    }.toString())
  }

  override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // ログメッセージ（未使用）
    "[PP3CLocationDBHelper][onDowngrade] oldVersion:$oldVersion newVersion:$newVersion"
    db.execSQL("DROP TABLE IF EXISTS $tableName");
    onCreate(db);
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // ログメッセージ（未使用）
    "[PP3CLocationDBHelper][onUpgrade] oldVersion:$oldVersion newVersion:$newVersion"
    // Migration runs only from version 1: going from 1 to 2 adds the columns, while going from 2
    // to a later version changes nothing here.
    if (1 == oldVersion && 2 <= newVersion) {
      // source、coarse、fineカラムの追加
      // カラムの型がTEXTでNOT NULLのため、デフォルト値の指定が必要
      db.execSQL("ALTER TABLE $tableName ADD COLUMN $sourceColumnName TEXT NOT NULL DEFAULT 'location'; ")
      db.execSQL("ALTER TABLE $tableName ADD COLUMN $coarseLocationColumnName INTEGER DEFAULT '1'; ")
      db.execSQL("ALTER TABLE $tableName ADD COLUMN $fineLocationColumnName INTEGER DEFAULT '1'; ")
    }
  }


  internal class LegacyLocationDbHelper(context: Context) :
    SqliteDbHelper(context, "/ppsdk2/db/location.ppdb", 2) {
    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
  }


  internal class LoggerLocationDbHelper(context: Context) :
    SqliteDbHelper(context, "/db/profilepassportlogger/pplogger_location.ppdb", 2) {
    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
  }


  internal companion object Factory {

    /**
     * The name is appended to the files directory path as text, so it must begin with '/'. A
     * directory at that path does not count.
     */
    private fun fileExists(context: Context, fileName: String): Boolean {
      val file = File(context.filesDir.toString() + fileName)

      return file.exists() && file.isFile()
    }

    @Synchronized
    internal fun getLocationDb(context: Context): LocationDbHelper? {
      // Only the parent directory is made here; the database file itself is created when the
      // helper is first opened.
      if (!UTILS.ensureDirectoryExists(context, "/ppsdk3/db/location.ppdb")) {
        // ディレクトリ作成に失敗したら、処理やめる
        return null
      }

      return LocationDbHelper(context)
    }

    @Synchronized
    internal fun getLegacyLocationDb(context: Context): LegacyLocationDbHelper? {
      // A missing file yields null, so no empty database is created at the legacy path.
      if (!fileExists(context, "/ppsdk2/db/location.ppdb")) {
        return null
      }

      return LegacyLocationDbHelper(context)
    }

    @Synchronized
    internal fun getLoggerLocationDb(context: Context): LoggerLocationDbHelper? {
      if (!fileExists(context, "/db/profilepassportlogger/pplogger_location.ppdb")) {
        return null
      }

      return LoggerLocationDbHelper(context)
    }
  }
}
