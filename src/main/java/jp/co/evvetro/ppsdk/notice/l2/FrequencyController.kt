package jp.co.evvetro.ppsdk.notice.l2

import android.os.HandlerThread
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NFrequencyCheckResult
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NFrequencyControllerIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeContextIF
import org.json.JSONObject

/**
 * Decides from the notice events ("imp" = shown, "click" = tapped) whether a notice may be shown
 * now.
 *
 * App-wide limits (appfrequency.json): "ng_time" {"start","end": "HH:mm", device time; no notice
 * from start to end, across midnight when end < start}, "daily_push_limit" (notices a day),
 * "push_interval" (s between two notices), "notice_push_limit" (times one notice is shown),
 * "notice_push_interval" (s between two showings of one notice).
 * A notice's "frequency": "ng_time", "daily_push_limit" (times a day), "push_limit" (times in
 * all), "push_interval" (s), "push_after_open" (false: not again once tapped).
 */
class FrequencyController(
    private val sdkContext: PP3CSDKContextIF,
    private val noticeContext: PP3NNoticeContextIF
) : PP3NFrequencyControllerIF {

    /** The checks read the stored limits and events when they are made; no state to follow. */
    override fun updateState(sdkThread: HandlerThread) {
    }

    override fun checkAppFrequency(noticeId: Int, now: Date): PP3NFrequencyCheckResult {
        val result = PP3NFrequencyCheckResult()
        val setting = noticeContext.appFrequencyAccessor.getAppFrequency() ?: return result
        result.ngTimeLimit = ngTime(setting, now)
        result.appDailyPushLimit = countLimit(setting, "daily_push_limit", null, startOfDay(now))
        result.appPushIntervalLimit = intervalLimit(setting, "push_interval", null, now)
        result.noticePushLimit = countLimit(setting, "notice_push_limit", noticeId, null)
        result.noticePushIntervalLimit = intervalLimit(setting, "notice_push_interval", noticeId, now)
        return finish(result)
    }

    override fun checkNoticeFrequency(noticeId: Int, frequency: JSONObject, now: Date): PP3NFrequencyCheckResult {
        val result = PP3NFrequencyCheckResult()
        result.ngTimeLimit = ngTime(frequency, now)
        result.appDailyPushLimit = countLimit(frequency, "daily_push_limit", noticeId, startOfDay(now))
        result.noticePushLimit = countLimit(frequency, "push_limit", noticeId, null)
        result.noticePushIntervalLimit = intervalLimit(frequency, "push_interval", noticeId, now)
        if (frequency.has("push_after_open") && !frequency.getBoolean("push_after_open")) {
            val clicks = noticeContext.noticeEventDBAccessor.countNoticeEventData(noticeId, "click", null)
            result.pushAfterOpenLimit = clicks == null || clicks > 0
        }
        return finish(result)
    }

    private fun finish(result: PP3NFrequencyCheckResult): PP3NFrequencyCheckResult {
        result.checkResult = listOf(
            result.ngTimeLimit, result.appDailyPushLimit, result.appPushIntervalLimit,
            result.noticePushLimit, result.noticePushIntervalLimit, result.pushAfterOpenLimit
        ).none { it == true }
        if (!result.checkResult) {
            sdkContext.debugLogGenerator.generateDebugLog("debug", "フリークエンシー制限", null)
        }
        return result
    }

    /** Whether now lies in the setting's NG time; null when it has none. */
    private fun ngTime(setting: JSONObject, now: Date): Boolean? {
        val ng = setting.optJSONObject("ng_time") ?: return null
        val start = minuteOfDay(ng.getString("start"))
        val end = minuteOfDay(ng.getString("end"))
        val calendar = Calendar.getInstance()
        calendar.time = now
        val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        return if (start <= end) minute in start until end else minute >= start || minute < end
    }

    /** Whether the notices shown (of noticeId, or all) since from reach the limit; null when unset. */
    private fun countLimit(setting: JSONObject, key: String, noticeId: Int?, from: Date?): Boolean? {
        if (!setting.has(key)) return null
        val count = noticeContext.noticeEventDBAccessor.countNoticeEventData(noticeId, "imp", from?.let { format(it) })
            ?: return true
        return count >= setting.getInt(key)
    }

    /** Whether the last notice shown (of noticeId, or any) is closer to now than the interval. */
    private fun intervalLimit(setting: JSONObject, key: String, noticeId: Int?, now: Date): Boolean? {
        if (!setting.has(key)) return null
        val last = noticeContext.noticeEventDBAccessor.getLastNoticeEventData(noticeId, "imp", null) ?: return false
        val lastTime = try {
            eventFormat().parse(last.created ?: return false)?.time ?: return false
        } catch (e: ParseException) {
            return false
        }
        return now.time - lastTime < setting.getLong(key) * 1000L
    }

    private fun minuteOfDay(hhmm: String): Int {
        val parts = hhmm.split(":")
        return parts[0].trim().toInt() * 60 + parts[1].trim().toInt()
    }

    private fun startOfDay(now: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = now
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    /** The events' created format (NoticeEventDao). */
    private fun eventFormat(): SimpleDateFormat {
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format
    }

    private fun format(date: Date): String = eventFormat().format(date)
}
