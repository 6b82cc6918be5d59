/*
 * A tag ID and an optional name; geoTagID is -1 until set.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

/** Geoタグデータテーブル(geo_tag_data)の1行
 * @hide
 */
class PP3GGeoTagDataDBEntity {
    var created: String? = null
    var geoTagID: Int = -1
    var geoTagName: String? = null
}
