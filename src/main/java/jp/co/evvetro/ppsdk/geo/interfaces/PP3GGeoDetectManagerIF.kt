package jp.co.evvetro.ppsdk.geo.interfaces

import android.content.Intent
import android.location.Location
import android.os.HandlerThread

/** ジオ検知処理の管理を行うインターフェース
 * @hide
 */
interface PP3GGeoDetectManagerIF {
    /**ジオ検知処理*/
    fun detectGeo(intent: Intent){}

    /**ジオ更新処理*/
    fun updateGeo(location: Location?){}

    /**状態更新処理*/
    fun updateState(sdkThread: HandlerThread){}
}
