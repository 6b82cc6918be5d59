/*
 * Opens the log SQLite database under the app's files directory and creates one log_data table
 * indexed on immediate and on created. A downgrade drops and recreates the table, losing stored
 * logs, while an upgrade leaves the schema as it is. The private constructor makes the
 * synchronized getLogDb the only entry point, and it returns null when the directory can't be
 * created.
 */
package jp.co.evvetro.ppsdk.core.database2

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import jp.co.evvetro.ppsdk.core.consts.PP3CConst

/***********
 * ログ用
 ***********/
internal class LogDbHelper private constructor(context: Context) :
  SqliteDbHelper(context, "/ppsdk3/db/log.ppdb", PP3CConst.LOG_DATABASE_VERSION) {

  val tableName = "log_data"

  override fun onCreate(db: SQLiteDatabase) {
    // ログ情報のテーブル作成
    db.execSQL(StringBuilder().apply {
      // create table log_data ( _id log_type log immediate created );
      append("CREATE TABLE $tableName ( ")
      // The shared _id fragment ends in a comma, so log_type follows directly.
      append(getIdColumnDefinition())

      append("log_type TEXT NOT NULL, ")
      append("log TEXT NOT NULL, ")
      append("immediate TEXT NOT NULL, ")
      // The last column has no trailing comma before the closing parenthesis.
      append("created TEXT NOT NULL ")
      append("); ")
    }.toString())
    // ログ情報のテーブルにimmediateのインデックスを付与
    db.execSQL(StringBuilder().apply {
      // create index immediateindex on log_data ( immediate );
      append("create index immediateindex on $tableName ( immediate ); ")
    }.toString())
    // ログ情報のテーブルにcreatedのインデックスを付与
    db.execSQL(StringBuilder().apply {
      // create index createdindex on log_data ( created );
      append("create index createdindex on $tableName ( created ); ")
    }.toString())
  }

  override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // ログメッセージ（未使用）
    "[PP3CLogDBHelper][onDowngrade] oldVersion:$oldVersion newVersion:$newVersion"
    db.execSQL("DROP TABLE IF EXISTS $tableName");
    onCreate(db);
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
  }


  internal companion object Factory {

    @Synchronized
    internal fun getLogDb(context: Context): LogDbHelper? {
      if (!UTILS.ensureDirectoryExists(context, "/ppsdk3/db/log.ppdb")) {
        // ディレクトリ作成に失敗したら、処理やめる
        return null
      }

      return LogDbHelper(context)
    }
  }
}
