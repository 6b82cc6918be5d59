/*
 * Contract for writing notice logs. updateState refreshes whether logging is active,
 * createNoticeImpLog records a shown or blocked notice with its trigger, frequency-limit and
 * pre-push callback details, and createNoticeClickLog records a tap read from the notification
 * intent.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

import android.content.Intent
import android.os.HandlerThread

import org.json.JSONException
import org.json.JSONObject

interface PP3NNoticeLogGeneratorIF {

    /**
     * ステート更新
     */
    fun updateState(sdkThread: HandlerThread)

    /**
     * 通知表示ログリクエスト
     */
    @Throws(JSONException::class)
    fun createNoticeImpLog(
            noticeData: JSONObject,
            appFqCheckResult: PP3NFrequencyCheckResult?,
            noticeFqCheckResult: PP3NFrequencyCheckResult?,
            trigger: JSONObject?,
            callbackBeforePush: JSONObject?,
            noticeFlg: Boolean
    )

    /**
     * 通知押下ログリクエスト
     */
    @Throws(JSONException::class)
    fun createNoticeClickLog(
            noticeData: Intent,
            urlProcessingFlg: Boolean
    )
}
