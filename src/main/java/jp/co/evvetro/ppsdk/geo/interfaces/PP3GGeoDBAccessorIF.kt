/*
 * Declares the database operations for geo data, the file paths that data came from, geo tags and
 * per-area state records, grouped by table. Lookups return nullable lists or entities, so callers
 * must tell a null result apart from an empty list. Most writes report success as a Boolean, but
 * state registration returns an Int. Deletion works by file path, by a list of geo IDs, or by a
 * cut-off time passed as a String.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

/** Geo関連のDB処理を行うインターフェース
 * @hide
 */
internal interface PP3GGeoDBAccessorIF {
    // Geoデータテーブル
    fun getGeoDataListByMeshList(meshList: ArrayList<String>):  ArrayList<PP3GGeoDataDBEntity>?
    fun getGeoDataListByInsidePushId(insidePushId: Int):  ArrayList<PP3GGeoDataDBEntity>?
    fun countGeoDBData(tableName: String): Int?
    fun getGeoDataList(limit: Int, tableName: String): Any?
    fun registerGeoDBData(geoListData: String, s3GeoFilePath: String, lastUpdateTime: String): Boolean
    // Geo S3ファイルパステーブル
    fun getGeoS3FilePathDataList(notIncludeStart: String?, limit: Int): ArrayList<PP3GGeoS3FilePathDBEntity>?
    fun deleteGeoDBDataByGeoS3FilePath(geoS3FilePath: String): Boolean
    // Geoタグデータテーブル
    fun getGeoTagDataListByGeoTagId(geoTagId: Int): PP3GGeoTagDataDBEntity?
    fun getGeoStateListByGeoTagId(geoTagId: Int): ArrayList<PP3GGeoStateDBEntity>?
    // Geoステータステーブル
    fun getGeoStateDataListByGeoIDList(geoIDList: ArrayList<Int>): ArrayList<PP3GGeoStateDBEntity>?
    fun registerGeoStateData(geoStateData: PP3GGeoStateDBEntity): Int
    fun deleteGeoStateDataByGeoIDList(geoIDList: ArrayList<Int>): Boolean
    fun deleteGeoStateDataBeforeTime(time: String): Boolean
    // Geotag_Geoデータ、Geotag_ini_noticeデータの結合クエリテーブル
    fun getGeoTagDataAndNoticeDataListByGeoTagId(geoTagId: Int):  ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>?
}
