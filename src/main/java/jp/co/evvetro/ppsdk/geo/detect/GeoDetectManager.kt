/*
 * Turns Play services geofence transitions, location updates and inside-detection requests into
 * AT, LEFT and INSIDE geo events. Circle and polygon detection targets are kept as a pair of
 * lists, built from mesh codes around the last location and registered as geofences. Each event is
 * written to the geo state DB and sent to the app as an ordered broadcast; the caller blocks until
 * the final receiver answers, then the event is logged and relayed as notice triggers unless the
 * app cleared the continue flag. updateGeo rebuilds the lists and saves the mesh codes and
 * location to SharedPreferences, so restoreDetectLists can rebuild them when detectLists is null.
 * updateState must run to refresh the shared enabled flag, which gates every entry point, and to
 * start or stop location updates; a periodic task calls updateGeo once per configured interval.
 */
package jp.co.evvetro.ppsdk.geo.detect

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity.EventType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity.TriggerEventType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.PPGEOResult
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDetectManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoEvent
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoController
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoEventReceiver
import jp.co.evvetro.ppsdk.geo.l2.location.mesh.MeshCodeUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * Creating an instance wires it into the SDK: it schedules ResetGeoDetectTask, listens for geo
 * notice events, hooks geo resource completion and finally reads the enabled flag.
 */
internal class GeoDetectManager(
    private val sdkContext: PP3CSDKContextIF,
    private val geoContext: PP3GGeoContextIF
) : PP3GGeoDetectManagerIF {
    /**
     * geoEnabled lives in the companion, so ResetGeoDetectTask can read it through isGeoEnabled
     * without going through the manager instance.
     */
    companion object {
        /**
         * Request code and action together give the geofence and location PendingIntents separate
         * identities, so removing one registration does not match the other.
         */
        private const val GEOFENCE_PI_REQUEST_CODE = -1666
        private const val GEOFENCE_ACTION = "jp.pp.geofence.detect"
        private const val LOCATION_PI_REQUEST_CODE = -1555
        private const val LOCATION_ACTION = "jp.pp.geofence.location.changed"
        /**
         * The mesh code list and location info keys feed restoreDetectLists, and
         * onRemoveAllGeofencesComplete keeps them. The four circle keys record the last successful
         * circle registration and are cleared by that method.
         */
        private const val PREFERENCE_MESH_CODE_LIST = "registered_mesh_code_list"
        private const val PREFERENCE_LOCATION_INFO = "update_geo_location_info"
        private const val PREFERENCE_CIRCLE_INFO_LIST = "registered_circle_info_list"
        private const val PREFERENCE_CIRCLE_LOCATION_INFO = "registered_circle_location_info"
        private const val PREFERENCE_CIRCLE_GEO_RESOURCE_UPDATE_TIME =
            "registered_circle_geo_resource_update_time"
        private const val PREFERENCE_CIRCLE_TIME = "registered_circle_time"
        /**
         * 300000 ms, which is five minutes, is used as both the interval and the fastest interval
         * of the location request.
         */
        private const val LOCATION_UPDATE_INTERVAL: Long = 300000
        /**
         * Written only by init and updateState; it stays false until the first instance reads
         * geoStateAccessor.
         */
        private var geoEnabled: Boolean = false

        fun isGeoEnabled(): Boolean {
            return geoEnabled
        }
    }

    /**
     * ResetGeoDetectTask keeps its last-run time in this same private file, under its own key.
     */
    private val geoPreference: SharedPreferences =
        sdkContext.applicationContext.getSharedPreferences("jp.evvetro.ppsdk3.geofence.pp3g_sharepreference", Context.MODE_PRIVATE)
    /**
     * Property initializers run in declaration order before the init block, so the task already
     * exists when init hands it to the task manager.
     */
    private val resetTask: ResetGeoDetectTask = ResetGeoDetectTask(
        this,
        "PP3GGeoDetectManager_ResetGeoDetectTask",
        sdkContext,
        geoContext,
        geoPreference
    )

    // 位置情報取得用変数
    private var locationRequest: LocationRequest? = null
    /**
     * Created lazily by updateState, requestInsideLocation or the removal path, and set back to
     * null only after a successful removal of location updates.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * 0 means no location request is active. updateState sends a new request when this is 0 or
     * when locationUpdateFailed was set by onLocationRequestComplete.
     */
    private var registeredInterval = 0L
    private var locationUpdateFailed = false

    // ジオ基礎検知対象リスト
    private var detectLists: Pair<ArrayList<PP3GGeoDetectDataEntity>, ArrayList<PP3GGeoDetectDataEntity>>? = null

    /**
     * The enabled flag is read last, so until then both callbacks see whatever value the companion
     * field already holds.
     */
    init {
        // タスクマネージャーに追加
        sdkContext.taskManager.addTask(resetTask, true)

        // 検知通知イベント待受開始
        sdkContext.detectNoticeManager.setEvent(EventType.geo) { entity ->
            try {
                // ログ出力
                sdkContext.debugLogGenerator.generateDebugLog("debug", "インサイド検知処理 開始 [insidePushID:${entity.detectDataEntity?.insidePushId}]", null)

                // Inside detection runs only when geo is enabled and the relay entity carries
                // detect data. It is keyed by that data's insidePushId. Any exception from the
                // handler is caught and dropped.
                when {
                    !isGeoEnabled() -> {
                        // ジオ無効
                        sdkContext.debugLogGenerator.generateDebugLog("debug", "インサイド検知処理 中断(ステータス)", null)
                    }
                    entity.detectDataEntity == null -> {
                        // 引き渡し情報Null
                        sdkContext.debugLogGenerator.generateDebugLog("debug", "インサイド検知処理 中断(引き渡し情報Null)", null)
                    }
                    else -> {
                        // インサイド検知実行
                        insideDetect(entity.detectDataEntity!!.insidePushId)
                        // ログ出力
                        sdkContext.debugLogGenerator.generateDebugLog("debug", "インサイド検知処理 終了", null)
                    }
                }
            } catch (e: Exception) {
            }
        }

        // ジオリソース更新完了コールバック登録
        geoContext.geoResourceManager.addGeoResourceCompleteCallback("PP3GGeoDetectManager_GeoResetCallback") {
            // Passing null makes updateGeo fall back to the last known location; if there is none,
            // it returns without doing anything.
            try {
                // ジオエリア更新
                updateGeo(null)
            } catch (e: Exception) {
            }
        }

        // ジオの有効状態を取得
        geoEnabled = geoContext.geoStateAccessor.geoState
    }

    /**
     * ジオ基礎イベント検知
     * @param intent Intent
     */
    override fun detectGeo(intent: Intent) {
        // After the guards, a transition is applied to the circle targets whose geoId matches a
        // numeric request ID. Both lists are then judged geometrically against the triggering
        // location.
        sdkContext.debugLogGenerator.generateDebugLog("debug", "ジオ検知イベント処理 開始 [intent: $intent]", null)

        // イベント取得
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        // A null event or a null trigger list both end up as an empty list, so the size check
        // below also covers them.
        val triggeringGeofences = geofencingEvent?.triggeringGeofences ?: arrayListOf<Geofence>()
        // The checks run in order and each one returns early. A disabled state stops processing
        // even when the intent holds a valid event.
        when {
            !geoEnabled -> {
                // ジオ無効
                sdkContext.debugLogGenerator.generateDebugLog("debug", "ジオ検知イベント処理 中断(ステータス)", null)
                return
            }
            geofencingEvent == null -> {
                // ジオイベントNull
                sdkContext.debugLogGenerator.generateDebugLog("debug", "ジオ検知イベント処理 中断(ジオイベントNull)", null)
                return
            }
            geofencingEvent.hasError() -> {
                // ジオイベントエラー
                sdkContext.debugLogGenerator.generateDebugLog("debug", "ジオ検知イベント処理 中断(ジオイベントエラー[ErrorCode:${geofencingEvent.errorCode}])", null)
                return
            }
            triggeringGeofences.size == 0 -> {
                // 検知トリガーGeofenceが存在しない
                sdkContext.debugLogGenerator.generateDebugLog("debug", "ジオ検知イベント処理 中断(検知トリガーGeofenceが存在しない)", null)
                return
            }
        }

        // Geofence ID整形 (ポリゴンジオのIDは除外)
        val ids = ArrayList<Int>().apply {
            // Every ID containing "PolyGeoArea" is skipped because those are the polygon request
            // IDs from getPolygonGeoIds. Any other non-empty ID is parsed with toInt, so "123"
            // becomes 123. A non-numeric ID throws NumberFormatException, which leaves this
            // method.
            triggeringGeofences.forEach { geofence ->
                val id = geofence.requestId
                if (!TextUtils.isEmpty(id)) {
                    if (!id.contains("PolyGeoArea")) {
                        add(id.toInt())
                    }
                }
            }
        }

        // ジオ状態DBデータ取得
        val existStateDBList = geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(ids)

        // 位置情報/日時
        val triggerLocation = geofencingEvent.triggeringLocation
        // A single timestamp is shared by every transition dispatched from this event.
        val time = System.currentTimeMillis()

        // detectLists is null after a process start. If the saved mesh codes or location are
        // missing, there is nothing to match the IDs against, so processing stops.
        if (detectLists == null) {
            if (!restoreDetectLists()){
                sdkContext.debugLogGenerator.generateDebugLog("debug", "ジオ検知イベント処理 中断(検知対象ジオ取得の復元情報が存在しない)", null)
                return
            }
        }
        val circleDetectList = detectLists!!.first // サークルジオ
        val polygonDetectList = detectLists!!.second // ポリゴンジオ
        // Only ENTER and EXIT map to IN and OUT. Dwell or any other transition becomes UNKNOWN,
        // which dispatchAtLeftEvent never turns into an event.
        val geoEvent = when (geofencingEvent.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> DetectState.IN
            Geofence.GEOFENCE_TRANSITION_EXIT -> DetectState.OUT
            else -> DetectState.UNKNOWN
        }

        // Only circle targets can match here, because polygon IDs were filtered out; polygons are
        // judged only by the geometry check below.
        ids.forEach { id ->
            circleDetectList.forEach { entity ->
                if (id == entity.geoId) {
                    dispatchAtLeftEvent(entity, geoEvent, existStateDBList, time)
                }
            }
        }

        // The geometric pass covers every target, not just the triggering ones. Rows already
        // updated above are not fired twice, because dispatchAtLeftEvent compares against the
        // stored state.
        detectCircleGeos(triggerLocation, circleDetectList)
        detectPolygonGeos(triggerLocation, polygonDetectList)

        // 終了ログ出力
        sdkContext.debugLogGenerator.generateDebugLog("debug", "ジオ検知イベント処理 終了", null)
    }

    /**
     * ジオ更新処理
     */
    override fun updateGeo(location: Location?) {
        // ログ出力
        sdkContext.debugLogGenerator.generateDebugLog("debug", "ジオ更新処理 開始 [location: $location]", null)
        // Recentres detection on a location. It first judges the old targets there, then saves the
        // mesh codes and location and rebuilds the targets. It records REGISTER and REMOVE times
        // for the difference, re-registers the geofences and finally judges the new targets.
        if (!geoEnabled) {
            // ジオ無効
            sdkContext.debugLogGenerator.generateDebugLog("debug", "ジオ更新処理 中断(ステータス)", null)
            return
        }

        // 位置情報NULLの場合は別途取得
        val updateLocation = location ?: LocationUtil.getLastKnownLocation(sdkContext.applicationContext) ?: return

        // 検知対象ジオ取得の前回の検知対象ジオ情報を復元
        if (detectLists == null) {
            // The result is ignored. On failure restoreDetectLists still leaves an empty pair, so
            // the old-list pass does nothing and every new target counts as added.
            restoreDetectLists()
        }

        // 検知処理
        detectLists?.let {
            val circleDetectList = it.first // サークルジオ
            val polygonDetectList = it.second // ポリゴンジオ
            detectCircleGeos(updateLocation, circleDetectList)
            detectPolygonGeos(updateLocation, polygonDetectList)
        }

        // 前回の検知対象リスト
        val preDetectListPair = detectLists

        // メッシュコード取得
        val meshCodeList =
            MeshCodeUtil.getNeighborCodes(sdkContext.appSettingAccessor.geoResourceMesh, updateLocation.latitude, updateLocation.longitude)

        // SharedPreferenceにメッシュコード保存
        val meshCodeArray = JSONArray()
        meshCodeList.forEach {
            meshCodeArray.put(it)
        }
        // Stored as a JSON array string; restoreDetectLists reads it back with getString per
        // index.
        savePreference(PREFERENCE_MESH_CODE_LIST, meshCodeArray.toString())

        // 位置情報保存
        val updateLocationJson = JSONObject().apply {
            // restoreDetectLists reads only lat and lon back from this object; time is stored but
            // not used there.
            put("lat", updateLocation.latitude)
            put("lon", updateLocation.longitude)
            put("time", updateLocation.time)
        }
        savePreference(PREFERENCE_LOCATION_INFO, updateLocationJson.toString())

        // ジオ基礎範囲取得
        detectLists = GeoDetectUtil.getSortedDetectTargets(geoContext.geoDBAccessor, meshCodeList, updateLocation.latitude, updateLocation.longitude)
        // The new pair replaces detectLists before any geofence call, so the in-memory targets
        // change even if registration below fails.
        val circleDetectList = detectLists!!.first // サークルジオ
        val polygonDetectList = detectLists!!.second // ポリゴンジオ

        // 新規登録・削除ジオリスト取得
        val addList = ArrayList<PP3GGeoDetectDataEntity>() // 新規登録ジオリスト
        val removeList = ArrayList<PP3GGeoDetectDataEntity>() // 削除ジオリスト
        // A missing previous pair is treated as two empty lists, so every new target counts as
        // added.
        val preCircleList = preDetectListPair?.first ?: ArrayList()
        val prePolygonList = preDetectListPair?.second ?: ArrayList()

        // サークルジオ計算処理
        if (preCircleList.size == 0) {
            // 全て新規追加ジオ
            addList.addAll(circleDetectList)
        } else if (circleDetectList.size == 0) {
            // 前イベントの登録ジオを全て解除
            removeList.addAll(preCircleList)
        } else {
            // 前イベントから削除されたジオを集計
            GeoDetectUtil.collectUnlistedTargets(preCircleList, circleDetectList, removeList)
            // 前イベントから、新規追加されたジオを集計
            GeoDetectUtil.collectUnlistedTargetsReverse(preCircleList, circleDetectList, addList)
        }

        // ポリゴンジオ計算処理
        if (prePolygonList.size == 0) {
            // 全て新規追加ジオ
            addList.addAll(polygonDetectList)
        } else if (polygonDetectList.size == 0) {
            // 前イベントの登録ジオを全て解除
            removeList.addAll(prePolygonList)
        } else {
            // 前イベントから削除されたジオを集計
            GeoDetectUtil.collectUnlistedTargets(prePolygonList, polygonDetectList, removeList)
            // 前イベントから、新規追加されたジオを集計
            GeoDetectUtil.collectUnlistedTargetsReverse(prePolygonList, polygonDetectList, addList)
        }

        // One timestamp serves all REGISTER and REMOVE records of this update. These records only
        // stamp times and leave geoState as it was.
        val time = System.currentTimeMillis()

        // ジオ状態変更(新規登録)
        addList.forEach { entity ->
            updateGeoDBState(entity.geoId, DetectState.REGISTER, time)
        }

        // ジオ状態変更(削除)
        removeList.forEach { entity ->
            updateGeoDBState(entity.geoId, DetectState.REMOVE, time)
        }

        // サークルジオを登録処理
        updateCircleGeo(updateLocation, circleDetectList)

        // ポリゴンジオ登録処理
        updatePolygonGeo(updateLocation, polygonDetectList)

        // 新しい検知対象で検知処理
        detectCircleGeos(updateLocation, circleDetectList)
        // Judging again with the new lists covers targets that just entered the list. It also runs
        // when geofence registration failed.
        detectPolygonGeos(updateLocation, polygonDetectList)

        // 終了ログ出力
        sdkContext.debugLogGenerator.generateDebugLog("debug", "ジオ更新処理 終了", null)
    }

    /**
     * ジオエリア状態更新
     */
    override fun updateState(sdkThread: HandlerThread) {
        // Geofences are removed only when the flag changes from true to false. Turning geo on
        // registers nothing here; registration happens through updateGeo.
        val preWork = geoEnabled
        geoEnabled = geoContext.geoStateAccessor.geoState
        if (preWork && !geoEnabled) {
            // 全ジオ削除
            try {
                getGeofencingClient().removeGeofences(getGeofencePendingIntent()).addOnCompleteListener {
                    onRemoveAllGeofencesComplete(it)
                }
            } catch (e: Exception) {
            }
        }

        // 位置情報使用の有無による変化を反映
        var removeLocationUpdate = false
        // Location updates are stopped if geo is disabled, foreground location permission is
        // missing or location services are off. Otherwise they are requested when none are active.
        val mContext = sdkContext.applicationContext
        when {
            !geoEnabled -> {
                removeLocationUpdate = true
            }
            !LocationUtil.hasForegroundLocationPermission(mContext) -> {
                removeLocationUpdate = true
            }
            !LocationUtil.isLocationEnabled(mContext) -> {
                removeLocationUpdate = true
            }
            else -> {
                // 位置情報更新が未登録または登録失敗の場合は登録
                if (0L == registeredInterval || locationUpdateFailed) {
                    // registeredInterval is set before the asynchronous result arrives. A failed
                    // request is therefore noticed only on the next updateState call, through
                    // locationUpdateFailed.
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext)
                    locationRequest = LocationRequest.create()
                    locationRequest?.let { request ->
                        fusedLocationClient?.let { client ->
                            request.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                            request.interval = LOCATION_UPDATE_INTERVAL
                            request.fastestInterval = LOCATION_UPDATE_INTERVAL
                            registeredInterval = LOCATION_UPDATE_INTERVAL
                            locationUpdateFailed = false
                            // The result arrives on the task's listener; only a failure is
                            // recorded, by onLocationRequestComplete.
                            client.requestLocationUpdates(request, getLocationPendingIntent()).addOnCompleteListener {
                                onLocationRequestComplete(it)
                            }
                        }
                    }
                }
            }
        }
        // Removal needs a PendingIntent built exactly like the request one so that the provider
        // matches the earlier registration. A client is created if needed just to issue the
        // removal.
        if (removeLocationUpdate) {
            if (fusedLocationClient == null) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext)
            }
            fusedLocationClient?.let { client ->
                client.removeLocationUpdates(getLocationPendingIntent())?.addOnCompleteListener { onLocationRemoveComplete(it) }
            }
        }
    }

    /**
     * サークルジオエリア検知処理
     * @param location 位置情報
     * @param circleDetectList 範囲内ジオ検知対象サークルジオリスト
     */
    private fun detectCircleGeos(location: Location, circleDetectList: ArrayList<PP3GGeoDetectDataEntity>) {
        // An empty list returns before any DB query.
        if (circleDetectList.size == 0) {
            return
        }

        // ジオ状態DBデータ取得
        val ids = ArrayList<Int>().apply {
            circleDetectList.forEach { entity ->
                add(entity.geoId)
            }
        }

        val existStateDBList = geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(ids)
        // The state rows are read once for the batch, and each target is compared with its own
        // row. A target without circle geometry stays UNKNOWN and produces no event. Each dispatch
        // takes its own current time.
        circleDetectList.forEach { detectEntity ->
            var targetGeoState = DetectState.UNKNOWN
            // Circleデータ設定済みの場合
            detectEntity.circleGeometry?.let {
                // サークル範囲判定
                targetGeoState = GeoDetectUtil.judgeCircleDetectState(it, location)
            }
            // 登録・退出判定
            dispatchAtLeftEvent(detectEntity, targetGeoState, existStateDBList, System.currentTimeMillis())
        }
    }

    /**
     * ポリゴンジオ検知処理
     * @param location 位置情報
     * @param polygonDetectList 範囲内ジオ検知対象ポリゴンジオリスト
     */
    private fun detectPolygonGeos(location: Location, polygonDetectList: ArrayList<PP3GGeoDetectDataEntity>) {
        // Same flow as detectCircleGeos, using the polygon geometry and judgePolygonDetectState;
        // an empty list returns before any DB query.
        if (polygonDetectList.size == 0) {
            return
        }

        // ジオ状態DBデータ取得
        val ids = ArrayList<Int>().apply {
            polygonDetectList.forEach { entity ->
                add(entity.geoId)
            }
        }
        val existStateDBList = geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(ids)
        polygonDetectList.forEach { detectEntity ->
            var targetGeoState = DetectState.UNKNOWN
            // Polygonデータ設定済みの場合
            detectEntity.polygonGeometry?.let {
                // ポリゴン範囲判定
                targetGeoState = GeoDetectUtil.judgePolygonDetectState(it, location)
            }
            // 登録・退出判定
            dispatchAtLeftEvent(detectEntity, targetGeoState, existStateDBList, System.currentTimeMillis())
        }
    }

    /**
     * 基礎エリア登録更新
     * @param location 現在地情報
     * @param circleGeoList サークルジオリスト
     */
    private fun updateCircleGeo(location: Location, circleGeoList: ArrayList<PP3GGeoDetectDataEntity>) {
        // 再登録が必要な場合、サークルジオ再登録
        if (GeoDetectUtil.needsCircleGeofenceReregistration(sdkContext, geoPreference, location)) {
            // 登録ジオ位置情報更新
            val registeredLocationJson = JSONObject().apply {
                // Runs only when needsCircleGeofenceReregistration allows it, based on the saved
                // preferences and the location. The location captured here is persisted only after
                // the geofences are added.
                put("lat", location.latitude)
                put("lon", location.longitude)
                put("time", location.time)
            }

            // 前回登録情報取得
            val preGeoInfoString = geoPreference.getString(PREFERENCE_CIRCLE_INFO_LIST, null)
            // An absent or empty saved string means nothing was registered yet, so the previous
            // list starts empty.
            val preGeoList = if (preGeoInfoString.isNullOrEmpty()) JSONArray() else JSONArray(preGeoInfoString)

            // 登録・削除ジオIDリスト取得
            val addDeleteList = GeoDetectUtil.getAddAndRemoveCircleGeofenceList(circleGeoList, preGeoList)
            // The triple holds the geofences to add, the request IDs to remove, and the list to
            // persist as the new registered state.
            val addGeoList = addDeleteList.first // 登録ジオリスト
            val removeIdList = addDeleteList.second // 削除ジオIDリスト
            val registeredIdList = addDeleteList.third // 登録済ジオ情報リスト

            // 削除 → 登録
            val removed = removeGeofenceIds(removeIdList)
            // Adding happens only after removal succeeds. On failure nothing is added and the
            // preferences keep the old registration. With an empty circle list the removal still
            // runs, but the preferences are left as they were.
            if (removed) {
                // サークルの登録情報があるときのみ登録処理を行う
                if (circleGeoList.size != 0) {
                    val added = addGeofences(addGeoList)
                    // The four circle keys are written only after the add succeeds. They record
                    // the location, the registered list, the resource update time from app
                    // settings and the current wall-clock time.
                    if (added) {
                        // SharedPreferenceに保存
                        val time = System.currentTimeMillis()
                        savePreference(PREFERENCE_CIRCLE_LOCATION_INFO, registeredLocationJson.toString())
                        savePreference(PREFERENCE_CIRCLE_INFO_LIST, registeredIdList.toString())
                        savePreference(PREFERENCE_CIRCLE_GEO_RESOURCE_UPDATE_TIME, sdkContext.appSettingAccessor.geoResourceUpdateTime)
                        savePreference(PREFERENCE_CIRCLE_TIME, time)
                    }
                }
            }
        }
    }

    /**
     * ポリゴンジオ登録処理
     * @param location 現在地情報
     * @param polygonGeoList ポリゴンジオリスト
     */
    private fun updatePolygonGeo(location: Location, polygonGeoList: ArrayList<PP3GGeoDetectDataEntity>){
        // ポリゴンジオ再登録
        val removed = removeGeofenceIds(getPolygonGeoIds())

        // All seven polygon request IDs are removed on every call. New polygon geofences are built
        // from the location alone; polygonGeoList only decides whether any are added, and the add
        // result is not checked.
        if (removed) {
            // ポリゴンの登録情報があるときのみ登録処理を行う
            if (polygonGeoList.size != 0) {
                // ポリゴンジオ登録
                val addGeoList = GeoDetectUtil.createPolygonGeofenceList(location)
                addGeofences(addGeoList)
            }
        }
    }

    /**
     * SharedPreference保存
     * @param key キー
     * @param value 値
     */
    private fun savePreference(key: String, value: Any?) {
        // Only Int, String and Long values are written. Null or any other type, such as a Boolean,
        // writes nothing and leaves the old value in place.
        var editor = geoPreference.edit()
        when (value) {
            is Int -> {
                editor.putInt(key, value).apply()
            }
            is String -> {
                editor.putString(key, value).apply()
            }
            is Long -> {
                editor.putLong(key, value).apply()
            }
        }
    }

    /**
     * ジオ削除
     */
    @Suppress("DEPRECATION")
    private fun removeGeofenceIds(ids: ArrayList<String>): Boolean {
        // 削除するジオなし
        if (ids.isEmpty()) {
            // An empty list counts as success so that callers go on to add.
            return true
        }
        try {
            val task = getGeofencingClient().removeGeofences(ids)
            // Tasks.await blocks for up to 5000 ms. It throws on timeout, task failure,
            // interruption or a call on the main thread; each case is caught and reported as
            // false.
            Tasks.await(task, 5000, TimeUnit.MILLISECONDS)
            if (task.isSuccessful) {
                // 解除 成功
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * ジオ登録
     */
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    private fun addGeofences(geofences: List<Geofence>): Boolean {
        // 登録するジオなし
        if (geofences.isEmpty()) {
            // Nothing to add counts as success.
            return true
        }
        try {
            // ジオフェンシングクライアント取得
            val geofencingClient = getGeofencingClient()
            // ジオ登録構築
            val builder = GeofencingRequest.Builder()
            // 初回のトリガー設定
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            // サークルジオリスト設定
            builder.addGeofences(geofences)
            // 登録
            val addTask = geofencingClient.addGeofences(builder.build(), getGeofencePendingIntent())
            // 同期処理
            Tasks.await(addTask, 5000, TimeUnit.MILLISECONDS)
            // The platform sends an enter transition for fences the device is already inside at
            // registration, because of INITIAL_TRIGGER_ENTER. The same 5000 ms blocking wait
            // applies, and every failure returns false.
            if (addTask.isSuccessful) {
                // 登録 成功
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * ジオ基礎イベント発行ステータス更新
     * @param geoId ジオID
     * @param event イベント種別
     * @param time イベント時間
     */
    private fun updateGeoDBState(geoId: Int, event: DetectState, time: Long) {
        // Times are stored in UTC with milliseconds, so 0L is formatted as "1970/01/01
        // 00:00:00.000".
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)

        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val dateString = dateFormat.format(Date(time))

        // ジオ状態DBデータ取得
        val stateDBList = geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(arrayListOf(geoId)) ?: return
        // A null query result skips the update entirely. An empty result starts a new row in the
        // "unknown" state for this geoId.
        val stateData = if (stateDBList.size != 0) {
            stateDBList[0]
        } else {
            // ジオ状態未登録の場合は新規作成
            PP3GGeoStateDBEntity().apply {
                geoState = DetectState.UNKNOWN.value
            }
        }
        stateData.geoID = geoId

        // Only IN, OUT and INSIDE change geoState. INSIDE also promotes a row that is not yet "in"
        // and stamps its arrival time, so an inside event implies an arrival. REGISTER and REMOVE
        // only stamp times, and UNKNOWN writes the row back unchanged.
        when (event) {
            DetectState.IN -> {
                stateData.geoState = event.value
                stateData.geoAtTime = dateString
            }
            DetectState.OUT -> {
                stateData.geoState = event.value
                stateData.geoLeftTime = dateString
            }
            DetectState.INSIDE -> {
                // At未発生の場合
                if (DetectState.IN.value != stateData.geoState) {
                    stateData.geoState = DetectState.IN.value
                    stateData.geoAtTime = dateString
                }
                stateData.geoInsideTime = dateString
            }
            DetectState.REGISTER -> {
                // 状態は設定しない
                stateData.geoRegistTime = dateString
            }
            DetectState.REMOVE -> {
                // 状態は設定しない
                stateData.geoRemoveTime = dateString
            }
            else -> {
                // 状態・時間の更新なし
            }
        }

        // ジオ状態DB登録
        geoContext.geoDBAccessor.registerGeoStateData(stateData)
    }

    /**
     * 退出/進入イベント判定と発行
     * @param geoDetectEntity ジオ情報
     * @param targetGeoState ターゲットジオの判定状態
     * @param existStateDBList 登録イベント発行DBリスト
     * @param dateTime イベント日時Long
     */
    private fun dispatchAtLeftEvent(geoDetectEntity: PP3GGeoDetectDataEntity, targetGeoState: DetectState, existStateDBList: ArrayList<PP3GGeoStateDBEntity>?, dateTime: Long) {
        // With no stored row, only IN fires. With a row, IN fires only if the stored state is not
        // "in", and OUT only if it is "in"; every other state never fires. For example, stored
        // "in" and judged OUT gives LEFT, while stored "out" and judged OUT gives nothing, which
        // suppresses repeats.
        var isEvent = DetectState.IN == targetGeoState // 登録ジオ

        existStateDBList?.let {
            val stateData = it.find { entity ->
                entity.geoID == geoDetectEntity.geoId
            }
            stateData?.let { stateEntity ->
                isEvent = when (targetGeoState) {
                    DetectState.IN -> DetectState.IN.value != stateEntity.geoState
                    DetectState.OUT -> DetectState.IN.value == stateEntity.geoState
                    else -> false
                }
            }
        }
        if (isEvent) {
            val geoEvent: PP3GGeoEvent = when (targetGeoState) { //　TargetGeoStateで処理変更
                DetectState.IN -> PP3GGeoEvent.AT // 登録ジオ
                DetectState.OUT -> PP3GGeoEvent.LEFT // 退出ジオ
                else -> return
            }
            // The state row is updated before the result is built and broadcast, so the log
            // written in onReceiveGeoEvent reads the new state.
            updateGeoDBState(geoDetectEntity.geoId, targetGeoState, dateTime)

            // 結果データ生成
            val geoResult = buildGeoResult(geoDetectEntity, geoEvent)
            // ブロードキャスト送信
            val broadcastResultBundle = sendGeoEventBroadcast(geoResult, null)
            // ジオイベント処理結果受信
            onReceiveGeoEvent(broadcastResultBundle)
        }
    }

    /**
     * ブロードキャスト送信(ジオ→アプリへの受取確認のため自己送信)
     * @param geoResultEntity ジオ情報
     * @param insidePushID インサイド発行IDの場合
     * @return 送信結果（Bundle）
     */
    private fun sendGeoEventBroadcast(geoResultEntity: PPGEOResult, insidePushID: Int?): Bundle? {
        // The ordered broadcast is limited to the app's own package, and GeoEventCallback is its
        // final receiver on a dedicated HandlerThread. The caller blocks on the latch until that
        // receiver runs. The callback cannot run on the caller's own looper, because that thread
        // is waiting on the latch.
        var broadcastResultBundle: Bundle? = null
        val codeCallback = GeoEventCallback(sdkContext)

        val geoEventIntent = Intent().apply {
            action = "jp.evvetro.android.geo.event"
            putExtra("intent_key_geo_result", geoResultEntity)
            insidePushID?.let { putExtra("intent_key_inside_push_id", it) }
            setPackage(sdkContext.applicationContext.packageName)
        }

        // 同期処理を行なうため待機するスレッドを生成
        val waitThread = HandlerThread("PPSDK3G:PP3GGeoDetectManager_GeoEventCheckWait")
        waitThread.start()
        val waitHandler = Handler(waitThread.looper)

        // 送信（同期処理）
        sdkContext.applicationContext.sendOrderedBroadcast(geoEventIntent, null, codeCallback, waitHandler, Activity.RESULT_OK, null, null)

        // 同期処理
        codeCallback.latch.await()
        waitThread.quit()

        // The result holds the original extras plus the continue flag copied in by
        // GeoEventCallback; it is null when the receiver saw no extras.
        if (codeCallback.result != null) {
            broadcastResultBundle = codeCallback.result as Bundle
        }
        return broadcastResultBundle
    }

    /**
     * ジオ受信(ブロードキャストで自己受信し、ジオDB登録)
     * @param broadcastResultBundle アプリへの送信結果（Bundle）
     */
    private fun onReceiveGeoEvent(broadcastResultBundle: Bundle?) {
        // A null bundle means no log and no notices for this event.
        if (broadcastResultBundle == null) return
        try {
            // ジオ受信
            val geoResultEntity = broadcastResultBundle.getSerializable("intent_key_geo_result") as PPGEOResult
            // The push ID is put only for INSIDE broadcasts, so AT and LEFT read -1 here.
            val insidePushID = broadcastResultBundle.getInt("intent_key_inside_push_id", -1)
            // An app receiver that never sets the flag lets the event continue.
            val continueFlag = broadcastResultBundle.getBoolean("intent_key_event_continue_flag", true)

            PPSDKManager.sharedManager(sdkContext.applicationContext)

            // ジオログ生成 =========================================================================
            // SdkContextを直接取得
            val sdkContext = PP3GGeoController.getInstance().mSdkContext as PP3CSDKContextIF
            // These locals shadow the constructor properties, so the rest of this method uses the
            // contexts held by the PP3GGeoController singleton.
            val geoContext = sdkContext.geoContext as PP3GGeoContextIF

            // ジオ状態取得
            val geoId = geoResultEntity.geoId
            // A null query result ends the method before logging or notices. An empty result logs
            // with a blank state entity.
            val geoStateEntities = geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(arrayListOf(geoId)) ?: return
            val geoStateEntity = if (geoStateEntities.size != 0) {
                geoStateEntities[0]
            } else {
                // 状態未更新の場合 (空データ)
                PP3GGeoStateDBEntity()
            }
            // タグIDごとにジオログ生成
            geoResultEntity.geoTags.forEach { tagResultEntity ->
                // タグIDに紐づく状態履歴リスト無条件取得
                val geoTagStateList = geoContext.geoDBAccessor.getGeoStateListByGeoTagId(tagResultEntity.geoTagId)
                // One log is written per tag before the continue flag is checked, so logs are
                // written even when the app stops the event; the flag is passed into each log.
                geoContext.geoLogGenerator.generateGeoLog(
                    geoResultEntity,
                    tagResultEntity,
                    geoStateEntity,
                    continueFlag,
                    GeoDetectUtil.getGeoActiveTimeRange(geoStateEntity, geoTagStateList)
                )
            }
            // ==================================================================================//

            if (!continueFlag) {
                // アプリ側で基礎イベント処理にて中断通知を受け、通知発行を行わず終了。
                return
            }

            // トリガータグごとにループ
            geoResultEntity.geoTags.forEach { geoTagResultEntity ->
                val geoTagId = geoTagResultEntity.geoTagId

                // The per-tag event, which buildGeoResult may have turned into NONE, picks the
                // trigger type. NONE or any other value skips only that tag.
                val triggerEvent = when (geoTagResultEntity.geoTagEvent) {
                    PP3GGeoEvent.AT -> {
                        TriggerEventType.at
                    }
                    PP3GGeoEvent.LEFT -> {
                        TriggerEventType.left
                    }
                    PP3GGeoEvent.INSIDE -> {
                        TriggerEventType.inside
                    }
                    else -> {
                        return@forEach
                    }
                }

                // トリガーとなったタグを使用する通知を取得
                val noticeDBArrays = geoContext.geoDBAccessor.getGeoTagDataAndNoticeDataListByGeoTagId(geoTagId)
                // A notice fires when its stored event string equals the tag event's value. For
                // INSIDE the notice's push ID must also equal the broadcast one, so push 42
                // matches only notices stored with 42. AT and LEFT skip that check.
                noticeDBArrays?.forEach { noticeEntry ->
                    if (noticeEntry.event == geoTagResultEntity.geoTagEvent.value) {
                        // インサイド発行IDが同じか検証 (At/Left時は常にtrue)
                        val validInsidePushID = if (PP3GGeoEvent.INSIDE == geoTagResultEntity.geoTagEvent) {
                            insidePushID == noticeEntry.insidePushID
                        } else {
                            true
                        }
                        if (validInsidePushID) {
                            val libraryRelayDataEntity = PP3CLibraryRelayDataEntity()
                            libraryRelayDataEntity.noticeDataEntity = PP3CLibraryRelayDataEntity.NoticeDataEntity(
                                noticeEntry.noticeID,
                                EventType.geo,
                                geoId,
                                geoTagId,
                                triggerEvent
                            )

                            // Each matching notice becomes a notice-type relay event that carries
                            // the notice, geo and tag IDs and the trigger type.
                            sdkContext.detectNoticeManager.triggerEvent(EventType.notice, libraryRelayDataEntity)
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * 結果データ生成
     * ジオ状態DBに登録されたタグを元に結果イベントを生成する
     * @param dbEntity DB情報
     * @param geoEvent イベント種別
     * @return PPGEOResult結果
     */
    private fun buildGeoResult(dbEntity: PP3GGeoDetectDataEntity, geoEvent: PP3GGeoEvent): PPGEOResult {
        // Null tags give a result with no tag entries. The top-level event stays unfiltered while
        // each tag carries its own filtered event.
        val geoTags = dbEntity.geoTags ?: JSONArray()
        // Intentによる送信の為、Serializeできる DTO でデータ構築
        val geoTagResults = ArrayList<PPGEOResult.PPGEOTagResult>().apply {
            val tagIDsLength: Int = geoTags.length()
            for (i in 0 until tagIDsLength) {
                // Each tag element is cast to Int; any other element type throws
                // ClassCastException, which this method does not catch. A missing tag record gives
                // an empty name.
                val tagId = geoTags[i] as Int
                // タグ名を取得
                val geoTagName = geoContext.geoDBAccessor.getGeoTagDataListByGeoTagId(tagId)?.geoTagName ?: ""
                val evt = filterEventByTagStates(dbEntity.geoId, tagId, geoEvent)
                add(PPGEOResult.PPGEOTagResult(tagId, geoTagName, evt))
            }
        }
        return PPGEOResult(dbEntity.geoId, dbEntity.geoName, geoEvent, geoTagResults)
    }

    /**
     * ジオ状態DB一覧を元にイベント種別確定
     * @param geoId ジオID
     * @param geoTagID 対象のジオタグID
     * @param geoEvent イベント種別
     * @return イベント種別
     */
    private fun filterEventByTagStates(geoId: Int, geoTagID: Int, geoEvent: PP3GGeoEvent): PP3GGeoEvent {
        // 状態テーブル上のタグごとの状態一覧を取得
        val geoStateDBEntryArrays = geoContext.geoDBAccessor.getGeoStateListByGeoTagId(geoTagID) ?: return geoEvent

        // For AT and LEFT, a tag's event becomes NONE if another geo sharing that tag is "in". For
        // example, if geos 10 and 11 both have tag 5 and 11 is "in", an AT for 10 yields NONE on
        // tag 5. INSIDE and a null state list leave the event unchanged.
        return when (geoEvent) {
            PP3GGeoEvent.AT, PP3GGeoEvent.LEFT -> {
                geoStateDBEntryArrays.forEach {
                    if (geoId != it.geoID) {
                        // 同じタグを持つ他のジオがIN状態であれば、今回はイベントを発生させない。
                        if (DetectState.IN.value == it.geoState) {
                            return PP3GGeoEvent.NONE
                        }
                    }
                }
                geoEvent
            }
            else -> {
                // 未処理のイベントはそのまま返却
                geoEvent
            }
        }
    }

    /**
     * 前回のSDK動作で保存された情報を元にジオ基礎情報を復元する
     */
    private fun restoreDetectLists(): Boolean{
        // An empty pair is set first, so even a false return leaves detectLists non-null. Later
        // null checks therefore do not retry the restore; updateGeo replaces the lists instead.
        detectLists = Pair(ArrayList(), ArrayList())
        // メッシュコードを取得
        val meshCodeList: ArrayList<String> = arrayListOf<String>()
        // Returns false when either the saved mesh codes or the saved location are absent.
        // Malformed JSON throws JSONException to the caller.
        val meshCodeListJson = geoPreference.getString(PREFERENCE_MESH_CODE_LIST, null) ?: return false
        val meshCodeArray = JSONArray(meshCodeListJson)
        for (i in 0 until meshCodeArray.length()) {
            meshCodeList.add(meshCodeArray.getString(i))
        }
        // 位置情報を取得
        val lastKnownLocationJsonString = geoPreference.getString(PREFERENCE_LOCATION_INFO, null) ?: return false
        val lastKnownLocationJson = JSONObject(lastKnownLocationJsonString)
        // 現在地情報からジオ基礎範囲取得
        detectLists = GeoDetectUtil.getSortedDetectTargets(geoContext.geoDBAccessor, meshCodeList, lastKnownLocationJson.optDouble("lat"), lastKnownLocationJson.optDouble("lon"))
        return true
    }

    /**
     * インサイド検出処理
     * 位置情報取得可否に応じて、位置情報を取得し、検知時イベントの処理
     */
    private fun insideDetect(insidePushId: Int) {
        // インサイド発行IDに紐づくインサイド対象リスト一覧を取得
        val insideDataArrays = geoContext.geoDBAccessor.getGeoDataListByInsidePushId(insidePushId) ?: return
        // An empty result logs and stops; a null result stops silently.
        if (insideDataArrays.size == 0) {
            sdkContext.debugLogGenerator.generateDebugLog("debug", "インサイド検知処理中断(インサイド検知対象が0件 [insidePushID:$insidePushId])", null)
            return
        }
        // ジオ状態を元にイベント処理するデータの絞り込み
        val targetList = GeoDetectUtil.parseGeoDataList(insideDataArrays)

        // The IDs come from the raw DB rows, while the targets below come from parseGeoDataList;
        // each target is matched to its state row by geoId.
        val stateDBIds = ArrayList<Int>()
        insideDataArrays.forEach { geo ->
            stateDBIds.add(geo.geoID)
        }

        val stateDBList = geoContext.geoDBAccessor.getGeoStateDataListByGeoIDList(stateDBIds)
        // With no state rows at all, every target needs a location check before it can count as
        // arrived.
        var stateDBMissFlg = stateDBList == null || stateDBList.size == 0
        val existStateTargetList = ArrayList<PP3GGeoDetectDataEntity>()
        val missStateTargetList = ArrayList<PP3GGeoDetectDataEntity>()
        // Targets whose row is "in" go straight to INSIDE. Any target without a row, or with
        // another state, needs the current location and sets the flag.
        if (stateDBMissFlg) {
            // 全て検出済みでないジオ
            missStateTargetList.addAll(targetList)
        } else {
            // 一部DBにレコードのある（検出済と推定される）ジオ
            targetList.forEach { item ->
                val geoState = stateDBList?.find { it.geoID == item.geoId }
                if (geoState != null) {
                    // DB状態取得済み
                    if (DetectState.IN.value == geoState.geoState) {
                        existStateTargetList.add(item)
                    } else {
                        // At済みでない場合は、一度現在地情報取得に行く為フラグを切り替え
                        stateDBMissFlg = true
                        missStateTargetList.add(item)
                    }
                } else {
                    // 一件でもDBにレコードがない場合は、一度現在地情報取得に行く為フラグを切り替え
                    stateDBMissFlg = true
                    missStateTargetList.add(item)
                }
            }
        }
        // 位置情報取得に用いる内部時間
        val preciseTime = System.currentTimeMillis()
        // DB未登録のレコードが1つでもある場合はAT処理の判定の為地点取得
        if (stateDBMissFlg) {
            // 現在位置情報を取得し、イベント発生可能なジオをATとする
            val currentLocation = requestInsideLocation() ?: return // AT（未処理データ）があるのにLocationがないときは処理中断
            // 未AT検知ジオの座標判定
            val atTargetGeoEntries = GeoDetectUtil.getInsideDetectTargets(missStateTargetList, currentLocation)
            // If no location is obtained, the method returns at the location request, so targets
            // already "in" get no INSIDE event either. Targets that pass the location check are
            // set to IN and broadcast as AT without a push ID.
            atTargetGeoEntries.forEach { item ->
                updateGeoDBState(item.geoId, DetectState.IN, preciseTime) // DB登録
                // 結果データ生成
                val geoResult = buildGeoResult(item, PP3GGeoEvent.AT)
                // ブロードキャスト送信(ジオ→アプリへの受取確認のため自己送信)
                val broadcastResultBundle = sendGeoEventBroadcast(geoResult, null)
                // ジオイベント処理結果受信
                onReceiveGeoEvent(broadcastResultBundle)

                // ジオログが出力される為、ここでのジオログ出力はしない
            }

            // The newly arrived targets join the INSIDE pass, so one call can give the same geo an
            // AT and then an INSIDE event.
            existStateTargetList.addAll(atTargetGeoEntries)
        }
        // updateGeoDBState stamps the inside time. The broadcast carries insidePushId, which
        // onReceiveGeoEvent uses to match notices.
        existStateTargetList.forEach { item ->
            updateGeoDBState(item.geoId, DetectState.INSIDE, preciseTime)
            // 結果データ生成
            val geoResult = buildGeoResult(item, PP3GGeoEvent.INSIDE)
            // ブロードキャスト送信(ジオ→アプリへの受取確認のため自己送信)
            val broadcastResultBundle = sendGeoEventBroadcast(geoResult, insidePushId)
            // ジオイベント処理結果受信
            onReceiveGeoEvent(broadcastResultBundle)
            // ジオログが出力される為、ここでのジオログ出力はしない
        }
    }

    /**
     * インサイド用現在地取得
     * @return Location 現在地情報 (取得失敗時はnull)
     */
    @SuppressLint("MissingPermission")
    private fun requestInsideLocation(): Location? {
        // Blocks for up to 5000 ms. Null comes back on timeout, failure, any exception or a null
        // fix. The client it creates is kept in the field shared with updateState.
        var currentLocation: Location? = null
        try {
            if (fusedLocationClient == null) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(sdkContext.applicationContext)
            }
            // 現在地を取得
            fusedLocationClient?.let { client ->
                val locationTask = client.getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, null)
                // 位置情報を同期取得
                Tasks.await(locationTask, 5000, TimeUnit.MILLISECONDS)
                if (locationTask.isSuccessful) {
                    currentLocation = locationTask.result
                }
            }
        } catch (e: Exception) {
        }
        return currentLocation
    }

    /**
     * ジオエリア更新登録結果確認
     */
    private fun onLocationRequestComplete(task: Task<Void>) {
        // Only failure is recorded; success keeps the registeredInterval set by updateState.
        if (!task.isSuccessful) {
            locationUpdateFailed = true
        }
    }

    private fun onLocationRemoveComplete(task: Task<Void>) {
        // Only a successful removal clears the fields, letting a later updateState send a fresh
        // request.
        if (task.isSuccessful) {
            registeredInterval = 0L
            locationRequest = null
            fusedLocationClient = null
        }
    }

    private fun onRemoveAllGeofencesComplete(task: Task<Void>) {
        // Every current target is stamped REMOVE, restoring the lists from preferences first if
        // needed, because all geofences on the shared PendingIntent are gone.
        if (task.isSuccessful) {
            // 残りのジオは上記解除されたものと考えられるため、解除済みID状態を更新
            if (detectLists == null) {
                restoreDetectLists()
            }

            val time = System.currentTimeMillis()
            detectLists?.let {
                val circleDetectList = it.first
                circleDetectList.forEach { entity ->
                    updateGeoDBState(entity.geoId, DetectState.REMOVE, time)
                }
                val polygonDetectList = it.second
                polygonDetectList.forEach { entity ->
                    updateGeoDBState(entity.geoId, DetectState.REMOVE, time)
                }
            }

            // The lists become an empty pair, not null. The next updateGeo therefore treats every
            // target as newly added.
            detectLists = Pair(ArrayList(), ArrayList())

            // 基礎エリア再登録のSharedPreference情報を削除(Polygonの登録状態は不問)
            removePreference(PREFERENCE_CIRCLE_INFO_LIST)
            // The circle preferences are cleared so the next circle registration starts from an
            // empty previous list. The mesh code and location keys stay.
            removePreference(PREFERENCE_CIRCLE_LOCATION_INFO)
            removePreference(PREFERENCE_CIRCLE_GEO_RESOURCE_UPDATE_TIME)
            removePreference(PREFERENCE_CIRCLE_TIME)
        }
    }

    private fun removePreference(key: String){
        // apply writes asynchronously, so the removal is visible in memory at once but may not yet
        // be on disk.
        geoPreference.edit().remove(key).apply()
    }

    /**
     * GeofencingClient の取得
     */
    @Suppress("DEPRECATION")
    private fun getGeofencingClient(): GeofencingClient {
        // A new client is obtained on each call; no client is cached.
        return LocationServices.getGeofencingClient(sdkContext.applicationContext)
    }

    /**
     * Geofence 用 PendingIntent の取得
     * @return PendingIntent
     */
    private fun getGeofencePendingIntent(): PendingIntent {
        // The intent names the receiver class explicitly. FLAG_MUTABLE is needed on Android 12 and
        // later so that Play services can add the event data that GeofencingEvent.fromIntent
        // reads.
        val intent = Intent(sdkContext.applicationContext, PP3GGeoEventReceiver::class.java)
        intent.action = GEOFENCE_ACTION
        //  FLAG_UPDATE_CURRENT を使う場合, FLAG_MUTABLE || FLAG_IMMUTABLE が必須.
        val piInfo = PendingIntent.FLAG_UPDATE_CURRENT
        val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or piInfo
        } else {
            piInfo
        }
        // The same component, action and request code are used on each call, so every call yields
        // the same PendingIntent. This lets removeGeofences with this intent remove fences added
        // earlier.
        return PendingIntent.getBroadcast(sdkContext.applicationContext, GEOFENCE_PI_REQUEST_CODE, intent, piFlags)
    }

    /**
     * Location 用 PendingIntent の取得
     * @return PendingIntent
     */
    private fun getLocationPendingIntent(): PendingIntent {
        // Built the same way as the geofence intent but with its own action and request code;
        // FLAG_MUTABLE again lets the provider attach location results.
        val intent = Intent(sdkContext.applicationContext, PP3GGeoEventReceiver::class.java)
        intent.action = LOCATION_ACTION
        intent.setPackage(sdkContext.applicationContext.packageName)
        //  FLAG_UPDATE_CURRENT を使う場合, FLAG_MUTABLE || FLAG_IMMUTABLE が必須.
        val piInfo = PendingIntent.FLAG_UPDATE_CURRENT
        val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or piInfo
        } else {
            piInfo
        }
        return PendingIntent.getBroadcast(sdkContext.applicationContext, LOCATION_PI_REQUEST_CODE, intent, piFlags)
    }

    /**
     * ポリゴンジオID用文字列取得
     * @return ポリゴンジオRequestID配列 (PolyGeoArea_[0-5], PolyGeoAreaLarge)
     */
    private fun getPolygonGeoIds(): ArrayList<String> {
        // Returns "PolyGeoArea_0" to "PolyGeoArea_5" plus "PolyGeoAreaLarge", seven IDs in all.
        // detectGeo relies on each of them containing "PolyGeoArea" to skip them.
        val ids = ArrayList<String>()
        for (i in 0 until 6) {
            ids.add("PolyGeoArea_$i")
        }
        ids.add("PolyGeoAreaLarge")
        return ids
    }

    /**
     * 基礎状態定数
     */
    enum class DetectState(val value: String?) {
        /**
         * The value is what updateGeoDBState stores in geoState. The three null entries are never
         * stored, so only "unknown", "in" and "out" reach geoState through that method.
         */
        UNKNOWN("unknown"), // 不明
        IN("in"), // 範囲内
        OUT("out"), // 範囲外
        REGISTER(null), // ジオ新規登録
        REMOVE(null), // ジオ削除
        INSIDE(null) // インサイド
    }

    /**
     * 再登録用定期実行タスク
     */
    private class ResetGeoDetectTask(
        private val geoDetectManager: GeoDetectManager,
        taskID: String,
        private val sdkContext: PP3CSDKContextIF,
        private val geoContext: PP3GGeoContextIF,
        private val geoPreference: SharedPreferences
    ) : PP3CBaseTask(taskID) {
        /**
         * Every path returns 1, including disabled, skipped and failed runs.
         */
        override fun doTask(context: Context): Int {
            try {
                sdkContext.debugLogGenerator.generateDebugLog("debug", "定期的ジオ再登録タスク 開始", null)
                // ジオが無効の場合、ログ出力を行い中断
                if (!isGeoEnabled()) {
                    sdkContext.debugLogGenerator.generateDebugLog("debug", "定期的ジオ再登録タスク 中断(ステータス)", null)
                    return 1
                }

                // Written on the first run, and after a successful run of updateGeo below.
                val preExecTime = geoPreference.getLong("regist_task_last_time", 0L)
                val nowTime = Date().time
                // The interval defaults to 86400 s, one day. The first run only stores the time,
                // and a negative elapsed time also skips. For example, with a last run 1000 s ago,
                // 1000000 ms is below 86400000 ms, so the run is skipped.
                val elapsedTime = nowTime - preExecTime

                // 「Remoteconfigでのデバッグオーバーライド可能コンフィグ値」にてコンフィグ取得
                val intervalSec = sdkContext.remoteConfigAccessor.getValue("debug.region_register_interval", Int::class.java, 86400) ?: 86400
                // 初回・前回実行からマイナス時間・インターバル以内の場合は中断
                if (0L == preExecTime || elapsedTime < 0 || elapsedTime < intervalSec * 1000L) {
                    if (0L == preExecTime) {
                        geoPreference.edit().putLong("regist_task_last_time", nowTime).apply()
                    }
                    sdkContext.debugLogGenerator.generateDebugLog("debug", "定期的ジオ再登録タスク 中断(インターバル内[$elapsedTime < ${intervalSec * 1000L}])", null)
                    return 1
                }
                // Passing null makes updateGeo use the last known location. The run time is stored
                // whenever updateGeo returns, even after an early return. If updateGeo throws, the
                // catch skips the write, so the next run tries again.
                geoDetectManager.updateGeo(null)
                geoPreference.edit().putLong("regist_task_last_time", nowTime).apply()
                sdkContext.debugLogGenerator.generateDebugLog("debug", "定期的ジオ再登録タスク 終了", null)
            } catch (e: Exception) {
            }
            return 1
        }
    }

    private class GeoEventCallback(private val sdkContext: PP3CSDKContextIF) : BroadcastReceiver() {
        /**
         * result is written on the wait thread and read by the caller after the latch opens.
         */
        var result: Bundle? = null
        val latch = CountDownLatch(1)

        /**
         * Runs once as the ordered broadcast's final receiver. It keeps the intent extras and
         * copies in the continue flag that earlier receivers put in the result extras, defaulting
         * to true.
         */
        override fun onReceive(context: Context, intent: Intent) {
            try {
                sdkContext.debugLogGenerator.generateDebugLog("debug", "アプリジオイベント処理コールバック(アプリ→ジオLib)", null)
                // アプリからの結果を受け取る。
                result = intent.extras

                // アプリからの返り値としてジオイベント継続フラグを受け取るためresultExtrasに格納して返却
                result?.let {
                    // 継続フラグ未設定の場合はtrue
                    val continueFlag = getResultExtras(true).getBoolean("intent_key_event_continue_flag", true)

                    // Putting the flag into the extras bundle lets onReceiveGeoEvent read it from
                    // the same bundle as the geo result.
                    it.putBoolean("intent_key_event_continue_flag", continueFlag)
                }
                // The latch opens even when the extras are null, so the waiting caller resumes and
                // sees a null result.
                latch.countDown()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * ジオ検知データ
     */
    class PP3GGeoDetectDataEntity(
        val geoId: Int,
        val geoName: String,
        val geoType: String,
        val geoTags: JSONArray?,
        val circleGeometry: PP3GGeometryCircleEntity?,
        val polygonGeometry: ArrayList<PP3GGeometryPolygonPointEntity>?
    ) {

        /**
         * Equality covers all six fields. The polygon lists are compared element by element
         * through PP3GGeometryPolygonPointEntity.equals.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PP3GGeoDetectDataEntity) return false

            if (geoId != other.geoId) return false
            if (geoName != other.geoName) return false
            if (geoType != other.geoType) return false
            if (geoTags != other.geoTags) return false
            if (circleGeometry != other.circleGeometry) return false
            if (polygonGeometry != other.polygonGeometry) return false

            return true
        }

        /**
         * The hash combines the same fields that equals compares, so equal instances hash alike.
         */
        override fun hashCode(): Int {
            var result = geoId
            result = 31 * result + geoName.hashCode()
            result = 31 * result + geoType.hashCode()
            result = 31 * result + (geoTags?.hashCode() ?: 0)
            result = 31 * result + (circleGeometry?.hashCode() ?: 0)
            result = 31 * result + (polygonGeometry?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "PP3GGeoDetectDataEntity(geoID=$geoId, geoName=$geoName, geoType=$geoType, geoTags=$geoTags, circleGeometry=$circleGeometry, polygonGeometry=$polygonGeometry)"
        }
    }

    /**
     * ジオ検知用サークルポイント情報
     */
    class PP3GGeometryCircleEntity(
        val lat: Double,
        val lon: Double,
        val radius: Int
    ) {

        /**
         * Two circles are equal when centre and radius match.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PP3GGeometryCircleEntity) return false

            if (!lat.equals(other.lat)) return false
            if (!lon.equals(other.lon)) return false
            if (radius != other.radius) return false

            return true
        }

        /**
         * Built from the same three fields that equals compares.
         */
        override fun hashCode(): Int {
            var result = lat.hashCode()
            result = 31 * result + lon.hashCode()
            result = 31 * result + radius
            return result
        }

        override fun toString(): String {
            return "PP3GGeometryCircleEntity(lat=$lat, lon=$lon, radius=$radius)"
        }
    }

    /**
     * ジオ検知用ポリゴンポイント情報
     */
    class PP3GGeometryPolygonPointEntity(
        private val idx: Int,
        val lat: Double,
        val lon: Double
    ) {

        /**
         * idx is part of equality, so points with the same coordinates at different positions
         * differ, and polygon lists compare equal only in the same order.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PP3GGeometryPolygonPointEntity) return false

            if (idx != other.idx) return false
            if (!lat.equals(other.lat)) return false
            if (!lon.equals(other.lon)) return false

            return true
        }

        /**
         * Combines idx and both coordinates, matching equals.
         */
        override fun hashCode(): Int {
            var result = idx
            result = 31 * result + lat.hashCode()
            result = 31 * result + lon.hashCode()
            return result
        }

        override fun toString(): String {
            return "PP3GGeometryPolygonPointEntity(idx=$idx, lat=$lat, lon=$lon)"
        }
    }
}
