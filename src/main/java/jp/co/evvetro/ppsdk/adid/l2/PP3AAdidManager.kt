/*
 * Fetches the Google advertising ID on a timer and copies it into the SDK's user data.
 * Constructing PP3AAdidManager records the module version and registers a GetAdidTask with the
 * task manager. updateState sets a shared work flag from the SDK state. Each doTask run checks
 * that flag and the time elapsed since the stored last fetch, then calls getGoogleAdInfo and reads
 * the results from the companion fields right after it returns.
 */
package jp.co.evvetro.ppsdk.adid.l2

import android.content.Context
import android.os.HandlerThread

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import java.util.Date

import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF

class PP3AAdidManager(
    private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
    private val appSettingAccessor: PP3CAppSettingAccessorIF,
    private val ppsdkStateAccessor: PP3CPPSdkStateAccessorIF,
    private val userDataAccessor: PP3CUserDataAccessorIF,
    private val taskManager: PP3CTaskManagerIF,
    private val remoteConfig: PP3CRemoteConfigAccessorIF,
    private val debugLogGenerator: PP3CDebugLogGeneratorIF,
){
    /**
     * These fields are shared by every PP3AAdidManager instance and read directly by GetAdidTask;
     * work starts false, so the task does nothing until updateState has run.
     */
    companion object {
        // SharedPreferenceのキー名
        private const val KEY_ADID_LAST_GET_TIME = "adid_last_get_time"
        private const val NO_PERMISSION_ADID = "00000000-0000-0000-0000-000000000000"
        /**
         * Seconds; doTask multiplies by 1000 to compare against millisecond timestamps.
         */
        private const val GET_ADID_TASK_EXECUTION_INTERVAL = 86400 // 1日に一回ある時間に実施
        private var adid: String? = null
        private var adTrackingLimit: Boolean? = null
        private var exceptionFlag = false
        private var work = false
    }

    init {
        appSettingAccessor.adidVer = "3.1.0"
        // 定周期タスク追加
        val getAdidTask = GetAdidTask(this, "PP3AAdidManager_GetAdidTask")
        taskManager?.addTask(getAdidTask, false)

        taskManager?.addTask(getAdidTask, true)
    }



    /**
     * Blocking query whose results go to the companion fields instead of being returned;
     * exceptionFlag is reset first so it reflects only this call.
     */
    fun getGoogleAdInfo(context: Context) {
        var adid: String? = null
        var adTrackingLimit: Boolean? = null
        exceptionFlag = false

        try {
            val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            adTrackingLimit = advertisingIdInfo.isLimitAdTrackingEnabled
            // adid stays null when ad tracking is limited or the ID equals NO_PERMISSION_ADID,
            // while adTrackingLimit is still recorded.
            if (adTrackingLimit == false && advertisingIdInfo.id != NO_PERMISSION_ADID) {
                adid = advertisingIdInfo.id
            }
        } catch (e: Exception) {
            exceptionFlag = true
            debugLogGenerator.generateDebugLog("error", "[getGoogleAdInfo] Exception: $e", null)
        }

        "[PP3AAdidManager][getGoogleAdInfo] adid : $adid"
        "[PP3AAdidManager][getGoogleAdInfo] adTrackingLimit : $adTrackingLimit"

        // Qualified names are needed because the locals shadow the companion fields.
        PP3AAdidManager.adid = adid
        PP3AAdidManager.adTrackingLimit = adTrackingLimit

    }

    fun updateState(sdkThread: HandlerThread) {
        val sdkState: PP3CPPSdkState = ppsdkStateAccessor.pPSdkState
        // Any state other than STOP enables the periodic fetch.
        work = (sdkState !== PP3CPPSdkState.STOP)

    }

    class GetAdidTask(
        private val adidManager: PP3AAdidManager,
        taskId: String
    ) : PP3CBaseTask(taskId) {

        override fun doTask(context: Context): Int {

            if (!work) {
                return 1
            }

            val now = Date()
            val lastGetAdidTime: Long = adidManager.sharePreferenceAccessor.getLong(KEY_ADID_LAST_GET_TIME, 0)


            // A null remote value falls back to 86400 s. Example: a last fetch 90,000,000 ms ago
            // passes, since 90,000,000 >= 86,400,000. A negative gap, as after the clock moves
            // back, also triggers a fetch.
            val adidUpdateInterval = (adidManager.remoteConfig.getValue(
                "debug.adid_update_interval", Int::class.java, GET_ADID_TASK_EXECUTION_INTERVAL
            ) ?: GET_ADID_TASK_EXECUTION_INTERVAL).toLong()
            // 周期時間: GET_ADID_TASK_EXECUTION_INTERVAL=86400 ただし、更新時間条件を満たしてる場合に実行
            if (now.time - lastGetAdidTime >= adidUpdateInterval * 1000 || now.time - lastGetAdidTime < 0) {

                adidManager.getGoogleAdInfo(context)

                // On failure neither user data nor the timestamp changes, so the next run fetches
                // again instead of waiting a full interval.
                if (!exceptionFlag) {
                    adidManager.userDataAccessor.adid = adid
                    adidManager.userDataAccessor.adTrackingLimit = adTrackingLimit

                    adidManager.sharePreferenceAccessor.putLong(KEY_ADID_LAST_GET_TIME, now.time)
                }
            }

            return 1
        }
    }

}
