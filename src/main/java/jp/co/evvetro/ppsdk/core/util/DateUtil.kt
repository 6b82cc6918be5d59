/*
 * Converts between UTC time stamps and text through SimpleDateFormat with Locale.US and the zone
 * set to UTC. Failures come back as 0 or an empty string instead of an exception.
 */
package jp.co.evvetro.ppsdk.core.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * 日付系ユーティリティクラス
 */
object DateUtil {

    /**
     * 現在時刻のUTC(UNIX時間 [ms])を取得する
     * @return UTCのCalendarより現在のUnix時間(エポックミリ秒)を取得後、long型整数値で返す
     */
    fun getUtcEpochNow(): Long {
        // Epoch milliseconds do not depend on the zone, so the UTC Calendar gives the same value
        // the device clock would in any zone.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
    }

    /**
     * 日時の文字列をUnix時間(ミリ秒)に変換する
     * @param time : 日時の文字列
     * @param isMillisecond : ミリ秒単位:true, 秒単位:false
     * @return 変換後のUTC(Unix時間 [ms])、変換できない場合は0
     */
    fun getUTCEpochTimeWithString(time: String, isMillisecond: Boolean): Long {
        val formatter : String = if (isMillisecond){
            /* ミリ秒の書式 */
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        } else {
            /* 秒の書式 */
            "yyyy-MM-dd'T'HH:mm:ss'Z'"
        }

        try {
            val simpleDateFormat = SimpleDateFormat(formatter, Locale.US)
            // The pattern's Z is a quoted literal, not a zone field, so this setting is what makes
            // the text read as UTC; without it the device zone would apply.
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val convertDate = simpleDateFormat.parse(time)
            convertDate?.let {
                return it.time
            }
        } catch (e: ParseException) {
            /* 日付フォーマットエラー時は0を返す */
        }
        // A string that does not match the chosen pattern, such as one with milliseconds parsed
        // while isMillisecond is false, throws ParseException and ends here.
        return 0
    }

    /**
     * 現在時刻を指定した形式の文字列で返す
     * @param format : 形式
     * @return 変換後の日時の文字列
     */
    fun getUTCEpochNowTimeString(format: String) : String {
        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException, which the catch below turns into an empty string.
        try {
            val tz = TimeZone.getTimeZone("UTC")
            val curDate = Calendar.getInstance(tz)
            val simpleDateFormat = SimpleDateFormat(format, Locale.US)
            simpleDateFormat.timeZone = tz
            return simpleDateFormat.format(curDate.time)
        } catch (e : java.lang.Exception) {
            /* 日付フォーマットエラー時は空文字列を返す */
            return ""
        }
    }
}
