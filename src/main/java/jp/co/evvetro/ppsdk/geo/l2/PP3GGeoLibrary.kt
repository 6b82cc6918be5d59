/*
 * Entry point the SDK core calls through PP3CLibraryIF. initLibrary records the geo version on the
 * app settings and initializes the controller singleton. updateState forwards to the controller
 * and drops any exception, and the permission dialog request does nothing.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.app.Activity
import android.os.HandlerThread

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * Geoライブラリの入口。
 * ライブラリ初期化処理や、ジオ関連処理の起動を行う
 * @hide
 */
object PP3GGeoLibrary : PP3CLibraryIF {

    //ライブラリ
    private var mGeoController: PP3GGeoController? = null

    //sdkコンテキスト
    private var mSdkContext: PP3CSDKContextIF? = null

    override fun requestLibraryPermissionDialog(activity: Activity) {
    }

    override fun initLibrary(sdkContext: PP3CSDKContextIF) {

        // geoライブラリバージョンを設定
        this.mSdkContext = sdkContext
        sdkContext?.appSettingAccessor?.geoVer = "3.1.0"

        // Geoコントローラを初期化
        mGeoController = PP3GGeoController.getInstance()
        mGeoController!!.init(sdkContext)
    }

    override fun updateState(sdkThread: HandlerThread) {
        // geoコントローラへ制御を移譲
        try {
            // Before initLibrary runs, the controller is null and the call is skipped.
            mGeoController?.updateState(sdkThread)
        } catch (e: Exception) {}
    }
}
