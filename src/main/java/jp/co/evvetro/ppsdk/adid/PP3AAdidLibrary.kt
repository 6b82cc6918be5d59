/*
 * Exposes the advertising-ID module to the SDK core as a single PP3CLibraryIF object. initLibrary
 * builds a PP3AAdidManager from the accessors and task manager held by the SDK context. Later
 * updateState calls are forwarded to that manager.
 */
package jp.co.evvetro.ppsdk.adid

import android.app.Activity
import android.os.HandlerThread

import jp.co.evvetro.ppsdk.adid.l2.PP3AAdidManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

object PP3AAdidLibrary : PP3CLibraryIF {

    /**
     * Assigned only in initLibrary, so calling updateState before initLibrary throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adidManager: PP3AAdidManager

    // ライブラリ初期化
    override fun initLibrary(sdkContext: PP3CSDKContextIF) {
        adidManager = PP3AAdidManager(
            sharePreferenceAccessor = sdkContext.sharePreferenceAccessor,
            appSettingAccessor = sdkContext.appSettingAccessor,
            ppsdkStateAccessor = sdkContext.ppsdkStateAccessor,
            userDataAccessor = sdkContext.userDataAccessor,
            taskManager = sdkContext.taskManager,
            remoteConfig = sdkContext.remoteConfigAccessor,
            debugLogGenerator = sdkContext.debugLogGenerator
        )
    }

    // 権限ダイアログ要求
    override fun requestLibraryPermissionDialog(activity: Activity) {
    }

    // 状態更新
    override fun updateState(sdkThread: HandlerThread) {
        adidManager.updateState(sdkThread)
    }

}
