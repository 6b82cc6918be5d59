/*
 * Registers the notice module with the core SDK. initLibrary records the module version in the app
 * settings and sets up the shared controller, and updateState then forwards each state change to
 * that controller.
 */
package jp.co.evvetro.ppsdk.notice.l2

import android.app.Activity
import android.os.HandlerThread

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

object PP3NNoticeLibrary : PP3CLibraryIF {

    private lateinit var noticeController : PP3NNoticeController

    /**
     * Must run before updateState, since noticeController is lateinit and reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    override fun initLibrary(sdkContext: PP3CSDKContextIF) {
        sdkContext.apply {
            applicationContext

            appSettingAccessor.noticeVer = "3.1.0"

            noticeController = PP3NNoticeController.getInstance()
            noticeController.init(sdkContext)
        }
    }

    override fun updateState(sdkThread: HandlerThread) {
        noticeController.updateState(sdkThread)
    }
    /**
     * The notice module shows no permission dialog of its own.
     */
    override fun requestLibraryPermissionDialog(activity: Activity) : Unit = Unit
}
