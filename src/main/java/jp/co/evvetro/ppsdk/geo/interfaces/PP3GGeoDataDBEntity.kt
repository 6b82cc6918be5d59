/*
 * readList in GeoDataDao fills it; geoID stays -1 and geoData empty until read.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

/** Geoデータテーブル(geo_data)の1行: geoDataはジオエリア1件のJSON
 * @hide
 */
class PP3GGeoDataDBEntity {
    var created: String? = null
    var geoID: Int = -1
    var geoData: String = ""
}
