/*
 * Reads and writes the stored notice rows, keyed by notice id or by the S3 path each row came
 * from, with each list call capped by a limit.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

interface PP3NNoticeDBAccessorIF {
    fun countNoticeData(): Int?

    fun deleteNoticeDataByNoticeS3FilePath(noticeS3FilePath: String): Boolean

    fun getNoticeDataByNoticeID(noticeID: Int): PP3NNoticeDBEntity?

    fun getNoticeDataList(limit: Int): ArrayList<PP3NNoticeDBEntity>?

    fun getNoticeS3FilePathDataList(afterS3FilePath: String?, limit: Int): ArrayList<PP3NNoticeS3FilePathEntity>?

    fun registerNoticeData(noticeData: PP3NNoticeDBEntity): Int
}
