/*
 * Mutable holder for one geo S3 file path table row; id defaults to -1.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

/** Geoデータ取得処理に使用するgeoS3FilePathテーブル
 * @hide
 */
internal class PP3GGeoS3FilePathDBEntity {
    var id: Long = -1
    var geoS3FilePath: String = ""
    var lastUpdateTime: String = ""
    var created: String? = null
    var geoMesh = ""
}
