/*
 * Receives broadcasts for the geo module, logs them and makes sure the SDK manager is set up. It
 * then hands boot and package-replaced actions to PP3GGeoService as queued work, and location or
 * detect actions to the controller. Exceptions thrown inside onReceive are caught and dropped.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import jp.co.evvetro.ppsdk.core.PPSDKManager

/**
 * 受信したイベントの種類に応じてGeoControllerへ処理を委譲。
 * 且つ必要に応じて引数のサービスの起動を行う
 * @hide
 */
internal class PP3GGeoEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The debug log comes before PPSDKManager.sharedManager, so mSdkContext may still be null
        // at that point, and the safe calls then skip logging.
        try {
            // デバッグログ出力
            PP3GGeoController.getInstance().mSdkContext?.debugLogGenerator?.generateDebugLog(
                "debug",
                "ジオイベント受信 [intent:${intent}]",
                null
            )

            //sdkManager初期化
            PPSDKManager.sharedManager(context)

            // イベントの種類に応じた制御
            when(intent.action) {
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED -> {
                    // JobIntentService requires the same job ID for every enqueue to one service
                    // class.
                    JobIntentService.enqueueWork(context, PP3GGeoService::class.java, 2001, intent)
                }
                "jp.pp.geofence.location.changed" -> {
                    // The controller posts this action to its own thread, so onReceive returns
                    // without waiting on geo work.
                    PP3GGeoController.getInstance().onIntentReceive(intent)
                }
                "jp.pp.geofence.detect" -> {
                    PP3GGeoController.getInstance().onIntentReceive(intent)
                }
                else -> {}
            }
        } catch (e: Exception) {
        }
    }
}
