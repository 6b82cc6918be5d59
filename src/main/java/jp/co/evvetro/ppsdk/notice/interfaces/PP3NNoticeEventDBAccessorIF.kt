package jp.co.evvetro.ppsdk.notice.interfaces

/**
 * The notice events. A null filter is left out: noticeId, action ("imp" / "click") and the
 * earliest created time ("yyyy/MM/dd HH:mm:ss.SSS", UTC).
 */
interface PP3NNoticeEventDBAccessorIF {
    fun countNoticeEventData(noticeId: Int?, action: String?, fromCreated: String?): Int?

    fun deleteNoticeEventDataBeforeTime(time: String): Boolean

    fun deleteNoticeEventDataByNoticeIDList(noticeIDList: ArrayList<Int>): Boolean

    fun getLastNoticeEventData(noticeId: Int?, action: String?, fromCreated: String?): PP3NNoticeEventDBEntity?

    fun registerNoticeEventData(noticeEventData: PP3NNoticeEventDBEntity): Long
}
