/*
 * Builds one JSON log record for each geo detection and stores it in the local log database.
 * generateGeoLog returns early while geo state is off. Otherwise it picks an event time from the
 * stored state, takes the next log index from shared preferences, and computes how long the device
 * has been in the geo and the geo tag. It then adds the continue flag and calls registerLog.
 * Stored times are UTC strings read by parseGeoTime, so a missing time counts as zero in every
 * subtraction.
 */
package jp.co.evvetro.ppsdk.geo.log.generator

import android.os.HandlerThread

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.PPGEOResult
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoEvent
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoLogGeneratorIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity

import org.json.JSONObject

internal class GeoLogGenerator(
    private val sdkContext: PP3CSDKContextIF,
    private val geoContext: PP3GGeoContextIF
) : PP3GGeoLogGeneratorIF {

    override fun updateState(sdkThread: HandlerThread) {
    }

    override fun generateGeoLog(
        geoDetectResult: PPGEOResult,
        geoTagResult: PPGEOResult.PPGEOTagResult,
        eventGeoDBState: PP3GGeoStateDBEntity,
        continueFlag: Boolean,
        geoTagDwell: Pair<Long, Long>
    ) {
        // geoStateがOFFのときは処理をしない
        if (!geoContext.geoStateAccessor.geoState) {
            return
        }

        val jsonObject = JSONObject()

        // 01:ローカル変数を定義
        val resultEvent              = geoDetectResult.geoEvent
        val resultEventTag           = geoTagResult.geoTagEvent

        // 02:タイプ
        jsonObject.put("type", "geo")

        // 03:イベント投げ上げタイミングの端末時刻(ミリ秒)
        val geoEventTimestamp: Long
        // The event time comes from the stored time that matches the event kind: AT uses the at
        // time, LEFT the left time and INSIDE the inside time. Any other event uses the device
        // clock at the moment the log is built.
        when (resultEvent) {
            PP3GGeoEvent.AT     -> geoEventTimestamp = parseGeoTime(eventGeoDBState.getGeoAtTime())
            PP3GGeoEvent.LEFT   -> geoEventTimestamp = parseGeoTime(eventGeoDBState.getGeoLeftTime())
            PP3GGeoEvent.INSIDE -> geoEventTimestamp = parseGeoTime(eventGeoDBState.getGeoInsideTime())
            else                -> geoEventTimestamp = System.currentTimeMillis()
        }

        jsonObject.put("time", geoEventTimestamp)

        // 04:ログの順番(ログバッチ送信の順番)
        val nextLogIdx = synchronized(sdkContext.sharePreferenceAccessor) {
            // The read, increment and write happen under one lock on the accessor, so two calls in
            // this process cannot get the same index. With no stored value, the first log gets 1.
            val next = sdkContext.sharePreferenceAccessor.getInt("log_idx", 0) + 1
            sdkContext.sharePreferenceAccessor.putInt("log_idx", next)
            next
        }
        jsonObject.put("log_idx", nextLogIdx)

        // 05:ジオのイベント種別
        val jsonObjectGeo = JSONObject()
        jsonObjectGeo.put("id", geoDetectResult.geoId)
        jsonObjectGeo.put("name", geoDetectResult.geoName)
        jsonObjectGeo.put("event", resultEvent.value)
        val geoDwell: Long
        // Dwell is in milliseconds, measured from the at time. For example, at 10:00:00.000 and
        // left 10:05:00.000 give 300000 for LEFT. AT always reports 0.
        when (resultEvent) {
            PP3GGeoEvent.AT     -> geoDwell = 0L
            PP3GGeoEvent.LEFT   ->{
                val geoAt   = parseGeoTime(eventGeoDBState.getGeoAtTime())
                val geoLeft = parseGeoTime(eventGeoDBState.getGeoLeftTime())
                geoDwell = geoLeft - geoAt}
            PP3GGeoEvent.INSIDE -> {
                val geoAt    = parseGeoTime(eventGeoDBState.getGeoAtTime())
                val geoInside = parseGeoTime(eventGeoDBState.getGeoInsideTime())
                geoDwell = geoInside - geoAt
            }
            else                -> geoDwell = 0L
        }
        jsonObjectGeo.put("dwell", geoDwell)
        jsonObject.put("geo", jsonObjectGeo)

        // 06:ジオタグ(ログに書き出し)
        val jsonObjectGeoTag = JSONObject()
        jsonObjectGeoTag.put("id", geoTagResult.geoTagId)
        jsonObjectGeoTag.put("name", geoTagResult.geoTagName)
        jsonObjectGeoTag.put("event", geoTagResult.geoTagEvent.value)
        // The first value of the pair is taken as the tag's start time in milliseconds, and each
        // tag dwell below is measured from it.
        val geoTagAt = geoTagDwell.first
        val geoTagDwellTime: Long
        // When the tag event is NONE, the end point is the geo left time if the geo event is LEFT,
        // and the geo at time otherwise.
        when (resultEventTag) {
            PP3GGeoEvent.NONE   -> {
                val geoAt = parseGeoTime(
                    when (resultEvent) {
                        PP3GGeoEvent.LEFT -> eventGeoDBState.getGeoLeftTime()
                        else -> eventGeoDBState.getGeoAtTime()
                    }
                )
                geoTagDwellTime = geoAt - geoTagAt
            }
            PP3GGeoEvent.LEFT   -> {
                val geoLeft      = parseGeoTime(eventGeoDBState.getGeoLeftTime())
                geoTagDwellTime = geoLeft - geoTagAt
            }
            PP3GGeoEvent.INSIDE -> {
                val geoTagInside = parseGeoTime(eventGeoDBState.getGeoInsideTime())
                geoTagDwellTime = geoTagInside - geoTagAt
            }
            else                -> geoTagDwellTime = 0L
        }
        jsonObjectGeoTag.put("dwell", geoTagDwellTime)
        jsonObject.put("geo_tag", jsonObjectGeoTag)

        // 07:コールバック
        val jsonObjectCallback = JSONObject()
        jsonObjectCallback.put("continue", continueFlag)
        jsonObject.put("callback", jsonObjectCallback)

        // NOTE:生成したログをローカルDBに登録
        sdkContext.logDBAccessor.registerLog(LOG_GEO, jsonObject.toString(), false)
    }

    companion object {
        /**
         * Category key passed to registerLog; it matches the record's type field.
         */
        private const val LOG_GEO = "geo"
    }

    // UTC時間の文字列をミリ秒に変換する
    private fun parseGeoTime(geoTime: String?): Long {
        // A null time is treated as 0 rather than raising an error.
        if (geoTime == null) return 0L
        return try {
            // A new formatter is built on each call, because a shared SimpleDateFormat is not
            // thread-safe. The pattern is read in UTC, so the device's time zone does not shift
            // the result.
            val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            format.parse(geoTime)?.time ?: 0L
        } catch (ex: Exception) {
            0L
        }
    }
}
