/*
 * A link row from a geo tag to a geo; -1 marks unset IDs.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

/** Geoタグとジオの対応テーブル(geo_tag_data_and_geo_data)の1行
 * @hide
 */
class PP3GGeoTagDataAndGeoDataDBEntity {
    var id: Long = -1
    var created: String? = null
    var geoTagID: Int = -1
    var geoID: Int = -1
}
