/*
 * Log storage contract: registerLog returns a Long, both deletes report a Boolean, and
 * countLogData and getLogList can return null.
 */
package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CLogDBAccessorIF {
    fun registerLog(logType: String, logData: String, immediate : Boolean): Long

    fun deleteLogListByIDList(idList: ArrayList<Long>): Boolean

    fun countLogData() : Int?

    fun deleteLogListBeforeTime(time: String): Boolean

    fun getLogList(immediate: Boolean?, limit: Int) : ArrayList<PP3CLogDBEntity>?
}
