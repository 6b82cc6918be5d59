package jp.co.evvetro.ppsdk.notice.notification

/**
 * One segment condition of a notice: user segment key -> accepted values, and whether all keys
 * ("and") or any key ("or") must match. Without an "andor" the keys are joined with "and".
 */
class NoticeSegment : HashMap<String, List<String>>() {
    var andOr: String = "and"

    fun isAndCondition(): Boolean = andOr.equals("and", ignoreCase = true)
}
