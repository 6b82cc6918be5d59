package jp.co.evvetro.ppsdk.notice.interfaces

import android.os.HandlerThread
import java.util.Date
import org.json.JSONObject

interface PP3NFrequencyControllerIF {
    fun updateState(sdkThread: HandlerThread)

    /** The app-wide limits (appfrequency.json) for showing notice noticeId at now. */
    fun checkAppFrequency(noticeId: Int, now: Date): PP3NFrequencyCheckResult

    /** The notice's own limits (its "frequency" object) for showing it at now. */
    fun checkNoticeFrequency(noticeId: Int, frequency: JSONObject, now: Date): PP3NFrequencyCheckResult
}
