/*
 * A link row from a geo to a geo_s3file_path row; -1 marks unset IDs.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

/** ジオとS3ファイルパスの対応テーブル(geo_data_and_s3file)の1行
 * @hide
 */
class PP3GGeoDataAndS3FileDBEntity {
    var id: Long = -1
    var created: String? = null
    var geoS3FilePathID: Long = -1
    var geoID: Int = -1
}
