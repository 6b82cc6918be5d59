/*
 * findByInsidePushId matches insidePushID against this table's inside_push_id column; -1 marks
 * unset IDs.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

/** Geoタグと通知の対応テーブル(geo_tag_data_and_notice_data)の1行
 * @hide
 */
class PP3GGeoTagDataAndNoticeDataDBEntity {
    var id: Long = -1
    var created: String? = null
    var geoTagID: Int = -1
    var noticeID: Int = -1
    var event: String? = null
    var insidePushID: Int = -1
}
