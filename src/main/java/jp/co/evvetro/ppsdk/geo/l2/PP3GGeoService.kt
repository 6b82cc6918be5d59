/*
 * Runs queued work on a background thread, first making sure the SDK manager exists and then
 * handing the intent to PP3GGeoController.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.Intent

import androidx.core.app.JobIntentService

import jp.co.evvetro.ppsdk.core.PPSDKManager

/**
 * 端末起動・アプリ更新時のイベントをGeoControllerへ委譲するサービス (PP3GGeoEventReceiverからjob ID 2001で起動)
 * @hide
 */
internal class PP3GGeoService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        try {
            //sdkManager初期化
            PPSDKManager.sharedManager(applicationContext)
            // Exceptions are swallowed, which ends the job silently.
            PP3GGeoController.getInstance().onIntentReceive(intent)
        } catch (e: Exception) {
        }
    }
}
