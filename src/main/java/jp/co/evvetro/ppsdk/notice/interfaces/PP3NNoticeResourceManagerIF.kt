/*
 * A single state-update hook that is handed the SDK's HandlerThread.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

import android.os.HandlerThread

interface PP3NNoticeResourceManagerIF {
    fun updateState(sdkThread: HandlerThread)
}
