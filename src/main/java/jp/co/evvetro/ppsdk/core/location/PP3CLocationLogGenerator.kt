/*
 * Construction registers a LocationLogTask with the task manager, and refreshState keeps the
 * enabled flag in step with the SDK state. Each run of the task, if enabled and the remote flag
 * log.period_log_create_flag is not false, calls storeLastKnownLocation and then
 * generateLocationLog. The second batches at most MAX_LOCATIONS_PER_LOG rows into one log and
 * deletes them only after the log is registered. Its log_idx comes from the same preferences key
 * that DebugLogGenerator increments.
 */
package jp.co.evvetro.ppsdk.core.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSenderManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import org.json.JSONArray
import org.json.JSONObject

/**
 * Periodic location log: each run stores the device's last known location in the location
 * database, then moves the stored rows (including those inherited from PPSDK2) into one
 * "location" log and deletes them.
 */
class PP3CLocationLogGenerator(
    private val context: Context,
    private val appSetting: PP3CAppSettingAccessorIF,
    private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
    private val ppsdkStateAccessor: PP3CPPSdkStateAccessorIF,
    private val remoteConfig: PP3CRemoteConfigAccessorIF,
    private val locationDBAccessor: PP3CLocationDBAccessorIF,
    private val logDBAccessor: PP3CLogDBAccessorIF,
    private val logSenderManager: PP3CLogSenderManagerIF,
    private val debugLogGenerator: PP3CDebugLogGeneratorIF,
    taskManager: PP3CTaskManagerIF
) {
    companion object {
        /**
         * Passed as the count to getLocationList, so with 250 stored rows one run logs and deletes
         * 100, leaving 150 for later runs.
         */
        private const val MAX_LOCATIONS_PER_LOG = 100
    }

    /** Gates the scheduled task; WORK turns it on, LOADING keeps it, other states turn it off. */
    var enabled = false

    init {
        taskManager.addTask(LocationLogTask(PP3CTaskManagerIF.JOB_RESET_LOCATION_PROVIDER), false)
    }

    fun refreshState(sdkThread: HandlerThread) {
        enabled = when (ppsdkStateAccessor.pPSdkState) {
            PP3CPPSdkState.WORK -> true
            // LOADING keeps the previous value, so a reload neither starts nor stops the task.
            PP3CPPSdkState.LOADING -> enabled
            else -> false
        }
    }

    /** 端末の最終位置を位置情報DBに登録する。登録しない場合は-1 */
    fun storeLastKnownLocation(): Long {
        val fine = granted(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = granted(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either permission is enough; both results are recorded on the row.
        if (!fine && !coarse) return -1
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return -1
        var best: Location? = null
        try {
            // Only enabled providers are asked, and the location with the latest time wins: gps at
            // 1000 and network at 2000 picks network.
            for (provider in locationManager.getProviders(true)) {
                val location = locationManager.getLastKnownLocation(provider) ?: continue
                if (best == null || location.time > best.time) best = location
            }
        } catch (e: SecurityException) {
            return -1
        }
        // -1 when no provider has a cached location.
        val location = best ?: return -1
        return locationDBAccessor.registerLocation(PP3CLocationDBEntity().apply {
            locationTime = location.time
            lat = location.latitude
            lon = location.longitude
            horAc = location.accuracy
            alt = location.altitude
            spd = location.speed
            course = location.bearing
            // A location with no provider name is labelled "location".
            source = location.provider ?: "location"
            this.fine = fine
            this.coarse = coarse
        })
    }

    /** 位置情報DBの内容をlocationログにまとめる。登録したログのID、無い場合は-1 */
    fun generateLocationLog(): Long {
        val locations = locationDBAccessor.getLocationList(MAX_LOCATIONS_PER_LOG)
        // Nothing stored means no log and no log_idx increment.
        if (locations.isNullOrEmpty()) return -1
        val array = JSONArray()
        val ids = ArrayList<Long>()
        for (entity in locations) {
            ids.add(entity.id)
            array.put(JSONObject().apply {
                put("time", entity.locationTime)
                put("lat", entity.lat)
                put("lon", entity.lon)
                // Float fields are widened so that JSONObject.put takes its double overload
                // instead of boxing a Float.
                put("hor_ac", entity.horAc.toDouble())
                put("alt", entity.alt)
                put("spd", entity.spd.toDouble())
                put("course", entity.course.toDouble())
                put("source", entity.source)
                put("fine", entity.fine)
                put("coarse", entity.coarse)
            })
        }
        // The lock excludes only callers that synchronize on this same accessor object.
        val logIdx = synchronized(sharePreferenceAccessor) {
            val next = sharePreferenceAccessor.getInt("log_idx", 0) + 1
            sharePreferenceAccessor.putInt("log_idx", next)
            next
        }
        val log = JSONObject().apply {
            put("type", "location")
            put("time", System.currentTimeMillis())
            put("log_idx", logIdx)
            put("locations", array)
        }
        val id = logDBAccessor.registerLog("location", log.toString(), false)
        // If registration fails, the rows stay and join the next run's log; the delete result is
        // ignored.
        if (id != -1L) {
            locationDBAccessor.deleteLocationListByIDList(ids)
        }
        return id
    }

    /**
     * checkCallingOrSelfPermission also counts the app's own grants when no IPC call is being
     * handled.
     */
    private fun granted(permission: String) =
        context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private inner class LocationLogTask(id: String) : PP3CBaseTask(id) {
        override fun doTask(context: Context): Int {
            if (!enabled) return 1
            // An absent setting defaults to true; only an explicit false skips the run.
            if (remoteConfig.getValue("log.period_log_create_flag", Boolean::class.java, true) == false) return 1
            try {
                storeLastKnownLocation()
                generateLocationLog()
            } catch (e: Exception) {
                debugLogGenerator.storeErrorLog(e)
            }
            return 1
        }
    }
}
