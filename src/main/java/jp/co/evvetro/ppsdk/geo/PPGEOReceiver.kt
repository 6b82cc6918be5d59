/*
 * Receives a broadcast carrying a serialized geo detection result and passes it to the subclass's
 * onGeoEvent. It then writes the returned continue decision back into the broadcast's result
 * extras under a fixed key. Subclasses only implement onGeoEvent, while onReceive reads the intent
 * and reports the flag.
 */
package jp.co.evvetro.ppsdk.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * SDKからGeo検知イベントを受け取るレシーバクラス
 */
abstract class PPGEOReceiver : BroadcastReceiver() {

    /**
     * API定数
     */
    companion object {
        /** [private]GEO検知イベント情報を格納したBundleのキー */
        private const val INTENT_KEY_GEO_RESULT = "intent_key_geo_result"
        /** GEO検知イベントを継続させるかを格納したBundleのキー */
        private const val INTENT_KEY_EVENT_CONTINUE_FLAG = "intent_key_event_continue_flag"
    }

    /**
     * GEO検知イベント受信時のレシーバーメソッド
     * @param context コンテキスト
     * @param geoInfo GEO検知イベント情報
     *
     * @return 通知イベントを継続させるかどうかのフラグ
     */
    abstract fun onGeoEvent(context: Context?, geoInfo: PPGEOResult): Boolean

    /**
     * 受信処理
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        "[PPGEOReceiver][onReceive] intent: $intent"
        // A null intent returns before any result extras are written, so no continue flag is set.
        if (intent == null) {
            return
        }
        val geoInfo = intent.getSerializableExtra(INTENT_KEY_GEO_RESULT) as PPGEOResult
        val continueFlag =
            try {
                onGeoEvent(context, geoInfo)
            } catch (e: Exception) {
                "[PPGEOReceiver][onReceive] error: ${e.message}"
                // Any exception from the subclass is reported as a request to continue.
                true
            }
        "[PPGEOReceiver][onReceive] onGeoEvent response: $continueFlag"
        // 継続フラグの値を設定
        setResultExtras(getResultExtras(true).apply {
            putBoolean(INTENT_KEY_EVENT_CONTINUE_FLAG, continueFlag)
        })
    }

}
