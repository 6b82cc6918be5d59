/*
 * Declares a state update hook and the registration of no-argument callbacks under a string ID,
 * both with empty defaults.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

import android.os.HandlerThread

/** ジオデータ更新を行うインターフェース
 * @hide
 */
interface PP3GGeoResourceManagerIF {
    /**状態更新処理*/
    fun updateState(sdkThread: HandlerThread){}

    /**コールバック登録*/
    fun addGeoResourceCompleteCallback(callBackId: String, geoResourceCompleteCallback: () -> Unit){}

    companion object {
        /**
         * A callback ID for use with addGeoResourceCompleteCallback.
         */
        const val COMPLETE_CALLBACK_GEO_RESET = "PP3GGeoDetectManager_GeoResetCallback"
    }
}
