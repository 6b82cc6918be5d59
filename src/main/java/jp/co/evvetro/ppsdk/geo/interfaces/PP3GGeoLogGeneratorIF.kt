/*
 * Declares building a geo detection log and a state update hook, both with empty default bodies.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

import android.os.HandlerThread

import jp.co.evvetro.ppsdk.geo.PPGEOResult

import org.json.JSONException

/** ログ生成を行うインターフェース
 * @hide
 */
internal interface PP3GGeoLogGeneratorIF {
    /**
     * Lets Java callers see that an override may throw JSONException.
     */
    @Throws(JSONException::class)
    fun generateGeoLog(
        geoDetectResult: PPGEOResult,
        geoTagResult: PPGEOResult.PPGEOTagResult,
        eventGeoDBState: PP3GGeoStateDBEntity,
        continueFlag: Boolean,
        geoTagDwell: Pair<Long,Long>
        )
    {}

    /**状態更新処理*/
    fun updateState(sdkThread: HandlerThread) {}
}
