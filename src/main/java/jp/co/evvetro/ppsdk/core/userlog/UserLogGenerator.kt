/*
 * Builds a JSON "user" log describing user identifiers, device details, app and SDK versions, and
 * location, Bluetooth, Wi-Fi and push state, stores it through the log DB accessor, and records
 * when it was last stored. The init block wires up two triggers: a task registered with the task
 * manager, which waits on two named prerequisite tasks and generates only when enabled and the
 * configured interval has passed, and a callback registered to run before logs are sent. Both
 * paths share the log index counter and the last-created timestamp kept in the shared preference
 * accessor. The location section blocks the calling thread until the Play services settings check
 * completes.
 */
package jp.co.evvetro.ppsdk.core.userlog

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager

import androidx.core.app.NotificationManagerCompat

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStates
import com.google.android.gms.tasks.Task

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch

import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSenderManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserLogGeneratorIF

import org.json.JSONArray
import org.json.JSONObject

/**
 * Constructing an instance has side effects: the init block registers the scheduled task and the
 * before-send callback, so each new instance adds another pair of registrations.
 */
class UserLogGenerator(
    private val context: Context,
    private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
    private val userDataAccessor: PP3CUserDataAccessorIF,
    private val appSetting: PP3CAppSettingAccessorIF,
    private val remoteConfig: PP3CRemoteConfigAccessorIF,
    val ppsdkStateAccessor: PP3CPPSdkStateAccessorIF,
    private val taskManager: PP3CTaskManagerIF,
    private val logDBAccessor: PP3CLogDBAccessorIF,
    private val logSenderManager: PP3CLogSenderManagerIF
) : PP3CUserLogGeneratorIF {

    companion object {

        /**
         * Holds milliseconds from Date().time, written only after registerLog returns an id of 0
         * or more, and read by the scheduled task to decide whether the interval has passed.
         */
        private const val PREF_KEY_USER_LOG_LAST_CREATED = "user_log_create_interval" // userログ最終作成時刻保存キー

        /**
         * Interval in seconds (one day), multiplied by 1000 before it is compared with millisecond
         * timestamps.
         */
        private const val DEFAULT_USER_LOG_CREATE_INTERVAL = 86400

        /**
         * Remote config key whose Int value, in seconds, replaces the default interval.
         */
        private const val USER_LOG_CREATE_INTERVAL_REMOTE_CONFIG = "debug.userlog_create_interval"
    }

    /**
     * Gates only the scheduled task; the before-send callback and direct calls to generateUserLog
     * do not check it.
     */
    var enabled = false

    /**
     * Returns the id from registerLog, and values below 0 are treated as failure, so the
     * last-created time is left unchanged. The call blocks on the location settings check, so it
     * must not run on the main thread.
     */
    override fun generateUserLog(): Long {
        val logJson = JSONObject().apply {
            put("type", "user")
            put("time", System.currentTimeMillis())
            // Locking on the accessor makes the read-increment-write atomic for callers that lock
            // the same object, so the task and the callback cannot both claim one index. For
            // example, a stored 41 gives this log 42 and saves 42; a missing key gives 1.
            val userLogIdx = synchronized(sharePreferenceAccessor) {
                val next = sharePreferenceAccessor.getInt("log_idx", 0) + 1
                sharePreferenceAccessor.putInt("log_idx", next)
                next
            }
            put("log_idx", userLogIdx)
            put("user", buildUserInfo())
            put("device", buildDeviceInfo())
            put("app", JSONObject().apply {
                // getPackageInfo for the app's own package declares NameNotFoundException, and it
                // is not caught here, so it would propagate out of generateUserLog.
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                put(
                    "ver",
                    pInfo.versionName
                )
                // Android9以降の場合はlongVersionCodeを取得する
                put(
                    "build_int",
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else pInfo.versionCode
                )
                // Copies the version and start values of each SDK component from appSetting as
                // they are.
                put("ppsdk", JSONObject().apply {
                    put("ver", appSetting.ppmVer)
                    put("start", appSetting.ppsdkStart)
                    put("geo_ver", appSetting.geoVer)
                    put("geo_start", appSetting.geoStart)
                    put("notice_ver", appSetting.noticeVer)
                    put("notice_start", appSetting.noticeStart)
                    put("adid_ver", appSetting.adidVer)
                    put("debug_ver", appSetting.debugVer)
                })
                // 位置情報許可状態を取得
                put("loc", JSONObject().apply {
                    // isLocationEnabled exists only from API 28, so on older devices the "enable"
                    // key is left out.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val locMgr = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                        if (locMgr.isLocationEnabled) {
                            put("enable", true)
                        } else {
                            put("enable", false)
                        }
                    }
                    // Outside an IPC call, checkCallingOrSelfPermission reports the app's own
                    // grants.
                    if (PackageManager.PERMISSION_GRANTED ==
                        context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        put("coarse", true)
                    } else {
                        put("coarse", false)
                    }
                    if (PackageManager.PERMISSION_GRANTED ==
                        context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {

                        put("fine", true)
                    } else {
                        put("fine", false)
                    }
                    // Background location is a separate permission only from API 29, so "bg" is
                    // left out below that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10以降はACCESS_BACKGROUND_LOCATIONを判定
                        if (PackageManager.PERMISSION_GRANTED ==
                            context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        ) {
                            put("bg", true)
                        } else {
                            put("bg", false)
                        }
                    }
                    // 利用可能な位置情報サービスの取得
                    val builder = LocationSettingsRequest.Builder()
                    // 位置情報設定を確認
                    val client = LocationServices.getSettingsClient(context)
                    // The request builder has no location requests added, so the response reports
                    // the general state of the location settings.
                    val task = client.checkLocationSettings(builder.build())
                    // 設定確認の完了を待つ
                    val latch = CountDownLatch(1)
                    // The listener receives the finished task; putLocationSettings writes into
                    // this "loc" object and releases the latch.
                    task.addOnCompleteListener {
                        putLocationSettings(this, latch, it)
                    }
                    // addOnCompleteListener without an executor delivers on the main thread, so if
                    // this runs on the main thread the latch is never released.
                    latch.await()
                })

                // Bluetooth状態
                put("bluetooth", JSONObject().apply {
                    if (PackageManager.PERMISSION_GRANTED ==
                        context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH)) {

                        // "enable" is written only when BLUETOOTH is granted; a device without an
                        // adapter reports false.
                        put("access", true)
                        val bluetoothManager = context
                            .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                        val bluetoothAdapter = bluetoothManager.adapter
                        put("enable", bluetoothAdapter?.isEnabled ?: false)
                    } else {
                        put("access", false)
                    }
                    if (PackageManager.PERMISSION_GRANTED ==
                        context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN)) {

                        put("admin", true)
                    } else {
                        put("admin", false)
                    }
                })

                // Wi-Fi状態
                // ApplicationContextからWifiManagerを取得
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // "enable" is written only when ACCESS_WIFI_STATE is granted; "admin" reflects
                // CHANGE_WIFI_STATE.
                put("wifi", JSONObject().apply {
                    if (PackageManager.PERMISSION_GRANTED ==
                        context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)) {

                        put("access", true)
                        put("enable", wifiManager.isWifiEnabled)
                    } else {
                        put("access", false)
                    }
                    if (PackageManager.PERMISSION_GRANTED ==
                        context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE)) {

                        put("admin", true)
                    } else {
                        put("admin", false)
                    }
                })

                // プッシュ設定
                put("push", JSONObject().apply {
                    val notificationManager = NotificationManagerCompat.from(context)
                    // Reports whether the user allows notifications for this app, independent of
                    // whether a device token exists.
                    put("enable", notificationManager.areNotificationsEnabled())
                    put("device_token", userDataAccessor.deviceToken)
                    put("ppm_ver", "3")
                    put("member_id", userDataAccessor.pushMemberId)
                })
            })
        }
        "[PP3CUserLogGenerator][generateUserLog] logs:$logJson"
        val logJsonStr = logJson.toString()
        // Stores the JSON as a string under type "user", and the timestamp below is taken after
        // this returns, so it is slightly later than "time".
        return logDBAccessor.registerLog("user", logJsonStr, true)
            .also { logId ->
                if (logId > -1) {
                    sharePreferenceAccessor.putLong(PREF_KEY_USER_LOG_LAST_CREATED, Date().time)
                }
            }
    }

    /**
     * Every path calls countDown exactly once, which is what lets the waiting await return. A
     * failed task or null states leaves gps_usable, network_usable and ble_usable absent from
     * "loc".
     */
    private fun putLocationSettings(
        location: JSONObject,
        countDownLatch: CountDownLatch,
        task: Task<LocationSettingsResponse>
    ) {
        val states: LocationSettingsStates? =
            if (task.isSuccessful) task.result.locationSettingsStates else null
        // Releasing the latch here is required; without it the waiting thread would block forever
        // on a failed check.
        if (states == null) {
            countDownLatch.countDown()
            return
        }
        if (states.isGpsUsable) {
            location.put("gps_usable", true)
        } else {
            location.put("gps_usable", false)
        }
        if (states.isNetworkLocationUsable) {
            location.put("network_usable", true)
        } else {
            location.put("network_usable", false)
        }
        if (states.isBleUsable) {
            location.put("ble_usable", true)
        } else {
            location.put("ble_usable", false)
        }
        countDownLatch.countDown()
    }

    /**
     * Collects OS and build fields, carrier codes, time zone offset and locale. Empty carrier
     * strings are omitted, for example on a device without a SIM.
     */
    private fun buildDeviceInfo(): JSONObject {
        val deviceInfo = JSONObject()
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simOperator = telephonyManager.simOperator
        val netWorkOperator = telephonyManager.networkOperatorName
        // タイムゾーン
        val timezone = try {
            // Pattern "Z" yields an RFC 822 offset such as "+0900". On an exception the value
            // becomes null, and org.json's put with a null value removes the key, so "time_zone"
            // is left out.
            SimpleDateFormat("Z", Locale.US).format(Date())
        } catch (e: Exception) {
            "[PP3CUserLogGenerator][getDeviceInfo] time_zone e: ${e.message}"
            null
        }
        deviceInfo.apply {
            put("os_ver", Build.VERSION.RELEASE)
            put("brand", Build.BRAND)
            put("model", Build.MODEL)
            if (simOperator.isNotEmpty()) put("network_operator_code", simOperator)
            if (netWorkOperator.isNotEmpty()) put("network_operator_name", netWorkOperator)
            put("time_zone", timezone)
            // Default locale parts, for example language "ja" and region "JP".
            put("language", Locale.getDefault().language)
            put("region", Locale.getDefault().country)
        }
        return deviceInfo
    }

    /**
     * Builds user identifiers and segments. Each segment entry becomes an object with its key and
     * a one-element "values" array, so an entry age to 30 becomes {"key":"age","values":[30]}; an
     * empty segment map leaves "segments" out.
     */
    private fun buildUserInfo(): JSONObject {
        val userInfo = JSONObject()
        userInfo.apply {
            put("log_link_id", userDataAccessor.logLinkId)
            // user_segment
            val userSegment = userDataAccessor.getUserSegmentAll()
            val segments = JSONArray()
            if (userSegment.isNotEmpty()) {
                for (segment in userSegment) {
                    val v = segment.value
                    segments.put(JSONObject().apply {
                        put("key", segment.key)
                        put("values", JSONArray().apply { put(v) })
                    })
                } //for
                put("segments", segments)
            } //if
            // If adid is null, org.json's put removes the key, so "adid" is absent from the log.
            put("adid", userDataAccessor.adid)
            // ad_tracking_limit
            put("ad_tracking_limit", userDataAccessor.adTrackingLimit)
            // Olduuid
            val olduuid = userDataAccessor.olduuid
            if (olduuid != null) {
                if (olduuid.isNotEmpty()) { // null, ""の場合は送信しない
                    put("o_uuid", olduuid)
                } //if
            } //if
        }
        return userInfo
    }

    /**
     * Inner class so it can read enabled, the preferences and the remote config of the owning
     * generator.
     */
    private inner class UserLogGenerateTask(id: String):PP3CBaseTask(id) {
        override fun doTask(context: Context): Int {
            // Returns 1 on every path, whether or not a log was generated.
            if (!enabled) return 1

            val nowTime = Date().time
            val lastCreateTime = sharePreferenceAccessor.getLong(PREF_KEY_USER_LOG_LAST_CREATED, 0)
            // The default is passed to getValue and also applied with the elvis operator, so a
            // null result still yields 86400.
            val interval = remoteConfig.getValue(USER_LOG_CREATE_INTERVAL_REMOTE_CONFIG,
                Int::class.java, DEFAULT_USER_LOG_CREATE_INTERVAL)?:DEFAULT_USER_LOG_CREATE_INTERVAL

            val elapsedTime = nowTime - lastCreateTime
            // With 86400 the threshold is 86,400,000 ms: last 1,000,000 and now 86,999,999 gives
            // 85,999,999, so nothing is generated. A missing timestamp reads as 0 and always
            // passes, and a negative gap from a clock moved back also generates. The 1000L keeps
            // the product in Long, avoiding Int overflow for large configured values.
            if (elapsedTime >= interval * 1000L || elapsedTime < 0) {
                generateUserLog()
            }

            return 1
        }
    }

    /**
     * The prerequisites are matched by task id strings, so renaming those tasks elsewhere would
     * change when this task may run.
     */
    init {
        // UserLogGenerateTask登録
        val generateTask = UserLogGenerateTask("PP3CUserLogGenerator_UserLogGenerateTask").also {
            // AdidManager,NoticeControllerの処理完了後に実行
            it.mPreTasks.add("PP3AAdidManager_GetAdidTask")
            it.mPreTasks.add("PP3NNoticeController_UpdateDeviceTokenTask")
        }
        taskManager.addTask(generateTask, false)
        // The callback always returns true after generating, regardless of the id registerLog
        // returned, and it runs on whichever thread the sender uses, so the main-thread
        // restriction applies here too.
        logSenderManager.addBeforeLogSendCallback("GenerateUserLogCallback"){
            generateUserLog()
            return@addBeforeLogSendCallback true
        }
    }
}
