/*
 * Manages log sending: named pre-send callbacks returning Boolean, resends after failure,
 * sendRTLogs, and state updates with the SDK thread.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

interface PP3CLogSenderManagerIF {
    fun addBeforeLogSendCallback(callBackId: String, beforeLogSendCallback: () -> Boolean)

    fun delBeforeLogSendCallback(callBackId: String)

    fun resendLogWhenFailed()

    fun sendRTLogs()

    fun updateState(sdkThread: HandlerThread)
}
