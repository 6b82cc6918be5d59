/*
 * Decides whether notices are enabled by combining the SDK state, the app's noticeStart setting
 * and the remote push.stop flag. The last SDK readiness result is kept in noticeState.
 */
package jp.co.evvetro.ppsdk.notice.state

import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeStateAccessorIF

internal class NoticeStateAccessor(
    private val sdkContext:PP3CSDKContextIF
) : PP3NNoticeStateAccessorIF {

    private var noticeState:Boolean = false

    init {
        noticeState = isSdkReady()
    }

    /**
     * SDK状態チェック
     */
    private fun isSdkReady() : Boolean {
        // WORK counts as ready and any state other than LOADING as not ready. LOADING keeps the
        // previous answer, so loading after WORK stays true, while loading at construction gives
        // false because noticeState starts false.
        return when (sdkContext.ppsdkStateAccessor.pPSdkState) {
            PP3CPPSdkState.WORK -> true
            PP3CPPSdkState.LOADING -> {
                noticeState
            }
            else -> false
        }
    }

    override fun getNoticeState(): Boolean {

        noticeState = isSdkReady()
        "[PP3NNoticeStateAccessor][getNoticeState] SDK状態:${noticeState}"
        if (!noticeState) {
            return false
        }

        if (!sdkContext.appSettingAccessor.noticeStart) {
            return false
        }

        if (sdkContext.remoteConfigAccessor.getValue("push.stop", Boolean::class.java, false) == true) {
            return false
        }

        return true
    }

}
