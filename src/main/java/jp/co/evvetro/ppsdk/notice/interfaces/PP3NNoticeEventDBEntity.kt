package jp.co.evvetro.ppsdk.notice.interfaces

/**
 * One row of notice_event (noticeEvent.ppdb): a notice shown ("imp") or tapped ("click").
 * created is "yyyy/MM/dd HH:mm:ss.SSS" in UTC; null lets the DAO stamp the current time.
 */
class PP3NNoticeEventDBEntity {
    var id: Long = -1
    var created: String? = null
    var noticeID: Int = 0
    var noticeAction: String = ""
}
