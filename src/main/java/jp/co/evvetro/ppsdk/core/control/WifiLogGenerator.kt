package jp.co.evvetro.ppsdk.core.control

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the "wifi" log from the latest Wi-Fi scan results, entries shaped like the PPSDK2 scans
 * (time, ssid, bssid, frequency, level). A scan that matches the last one stored (same access
 * points) makes no new log.
 */
class WifiLogGenerator(
    private val context: Context,
    private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
    val ppsdkStateAccessor: PP3CPPSdkStateAccessorIF,
    taskManager: PP3CTaskManagerIF,
    val logDBAccessor: PP3CLogDBAccessorIF,
    val remoteConfigAccessor: PP3CRemoteConfigAccessorIF
) {
    companion object {
        private const val PREF_LAST_WIFI_DATA = "last_wifi_data"
    }

    /** Gates the scheduled task; set by PP3CSDKController.updateSDKState. */
    var enabled = false

    init {
        taskManager.addTask(WifiLogGenerateTask(PP3CTaskManagerIF.JOB_WIFILOG_GENERATOR), false)
    }

    /** ログインデックス（全ログ共通の連番）を採番する */
    fun createLogIndex(): Int = synchronized(sharePreferenceAccessor) {
        val logIdx = sharePreferenceAccessor.getInt("log_idx", 0) + 1
        sharePreferenceAccessor.putInt("log_idx", logIdx)
        logIdx
    }

    /** 最後に記録したWi-Fiデータを更新する */
    fun updateLastWifiData(wifiData: JSONArray) {
        sharePreferenceAccessor.putString(PREF_LAST_WIFI_DATA, bssidList(wifiData).joinToString(","))
    }

    /** 現在のスキャン結果からwifiログを生成する。生成したログのID、生成しない場合は-1 */
    fun generateWifiLog(): Long {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            return -1
        }
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return -1
        val results = try {
            wifiManager.scanResults
        } catch (e: SecurityException) {
            null
        }
        if (results.isNullOrEmpty()) {
            return -1
        }
        val wifiData = JSONArray()
        val now = System.currentTimeMillis()
        for (result in results) {
            wifiData.put(JSONObject().apply {
                put("time", now)
                put("ssid", result.SSID)
                put("bssid", result.BSSID)
                put("frequency", result.frequency)
                put("level", result.level)
            })
        }
        if (bssidList(wifiData).joinToString(",") == sharePreferenceAccessor.getString(PREF_LAST_WIFI_DATA, null)) {
            return -1
        }
        val wifiLog = JSONObject().apply {
            put("type", "wifi")
            put("time", System.currentTimeMillis())
            put("log_idx", createLogIndex())
            put("wifi", wifiData)
        }
        val id = logDBAccessor.registerLog("wifi", wifiLog.toString(), false)
        if (id != -1L) {
            updateLastWifiData(wifiData)
        }
        return id
    }

    private fun bssidList(wifiData: JSONArray): List<String> =
        (0 until wifiData.length()).map { wifiData.optJSONObject(it)?.optString("bssid") ?: "" }.sorted()

    private inner class WifiLogGenerateTask(id: String) : PP3CBaseTask(id) {
        override fun doTask(context: Context): Int {
            if (!enabled) return 1
            // the Wi-Fi permission flag carried over from PPSDK2 by VersionUpManager
            if (!sharePreferenceAccessor.getBoolean("isWifiStart", true)) return 1
            if (remoteConfigAccessor.getValue("log.period_log_create_flag", Boolean::class.java, true) == false) return 1
            generateWifiLog()
            return 1
        }
    }
}
