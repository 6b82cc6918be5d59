/*
 * Turns stored geo-area records into detection data, decides whether a location is inside circle
 * or polygon areas, and builds the Android geofence requests that watch for entry and exit.
 * Records flow from the DB accessor through parseGeoDataList into DetectData, and
 * getSortedDetectTargets splits them into circles, ordered by adjusted distance, and all other
 * types. getAddAndRemoveCircleGeofenceList then compares the nearest circles against the
 * previously registered set. Polygons are covered instead by a ring of small geofences around the
 * last location plus one large one. Stay periods are merged from UTC time strings, and
 * SharedPreferences values decide when the circle geofences must be registered again.
 */
package jp.co.evvetro.ppsdk.geo.detect

import android.content.SharedPreferences
import android.location.Location
import com.google.android.gms.location.Geofence
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDataDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity
import jp.co.evvetro.ppsdk.geo.detect.GeoDetectManager.PP3GGeometryCircleEntity as CircleGeometry
import jp.co.evvetro.ppsdk.geo.detect.GeoDetectManager.PP3GGeoDetectDataEntity as DetectData
import jp.co.evvetro.ppsdk.geo.detect.GeoDetectManager.DetectState as GeoDetectState
import jp.co.evvetro.ppsdk.geo.detect.GeoDetectManager.PP3GGeometryPolygonPointEntity as PolygonPoint
import jp.co.evvetro.ppsdk.geo.l2.location.polygon.PolygonHitTest
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state, so every function works only on its arguments, the clock and the preferences
 * passed in.
 */
internal object GeoDetectUtil {

    /**
     * DBから取得したGeoData（JSON文字列）のリストをGeoDetectDataの型に合わせたデータ構造のリスト型に変換する
     */
    fun parseGeoDataList(geoDBDataList: ArrayList<PP3GGeoDataDBEntity>): ArrayList<DetectData> {

        "[PP3GGeoDetectUtil][parseDBGeoDataList] geoDBDataList size : ${geoDBDataList.size}"

        val geoDetectDataList: ArrayList<DetectData> = arrayListOf()
        geoDBDataList.forEach { geoDBData ->
            val jsonGeoData = JSONObject(geoDBData.geoData)
            // Missing optional keys fall back to the org.json defaults: 0 for id, an empty string
            // for name and type, NaN for coordinates and null for geoarea_tags.
            val geoId = jsonGeoData.optInt("id")
            val geoName = jsonGeoData.optString("name")
            val geoType = jsonGeoData.optString("type")
            val geoAreaTags = jsonGeoData.optJSONArray("geoarea_tags")
            var circleGeometry: CircleGeometry? = null
            var polygonGeometry: ArrayList<PolygonPoint>? = null
            // geometry is read with getJSONObject, so it must exist for every record, even when
            // the type is neither circle nor polygon and both geometries stay null.
            val jsonGeometry = jsonGeoData.getJSONObject("geometry")
            if ("circle" == geoType) {
                val jsonCenterObj = jsonGeometry.getJSONObject("center")
                val lat = jsonCenterObj.optDouble("lat")
                val lon = jsonCenterObj.optDouble("lon")
                // The radius is read from the key circle inside geometry and must be present, or
                // getInt throws.
                val radius = jsonGeometry.getInt("circle")
                circleGeometry = CircleGeometry(lat, lon, radius)
            } else if ("polygon" == geoType) {
                val polygonJsonArray = jsonGeometry.getJSONArray("points")
                polygonGeometry = arrayListOf()
                // Points keep the JSON array order, and idx is copied into each point but not used
                // to reorder them.
                for (i in 0 until polygonJsonArray.length()) {
                    val polygonJson = polygonJsonArray.getJSONObject(i)
                    val polygonIdx = polygonJson.optInt("idx")
                    val polygonLat = polygonJson.optDouble("lat")
                    val polygonLon = polygonJson.optDouble("lon")
                    val polygonPoint = PolygonPoint(polygonIdx, polygonLat, polygonLon)
                    polygonGeometry.add(polygonPoint)
                }
            }
            // Every parsed record is added, so the output size equals the input size, and an
            // unknown type yields an entry with both geometries null.
            geoDetectDataList.add(
                DetectData(
                    geoId,
                    geoName,
                    geoType,
                    geoAreaTags,
                    circleGeometry,
                    polygonGeometry
                )
            )
        }
        "[PP3GGeoDetectUtil][parseDBGeoDataList] geoDetectDataList size : ${geoDetectDataList.size}"
        return geoDetectDataList
    }

    /**
     * 位置情報からINと判定される対象ジオリストを取得する
     */
    fun getInsideDetectTargets(
        targetList: ArrayList<DetectData>,
        location: Location
    ): ArrayList<DetectData> {
        "[PP3GGeoDetectUtil][getDetectTargetInsideList] IN判定対象ジオ数: ${targetList.size}"
        val insideDetectArray = arrayListOf<DetectData>()
        targetList.forEach { geoDetectData ->
            var state = GeoDetectState.UNKNOWN
            // A circle or polygon entry with null geometry throws at the !! below, while any other
            // type is skipped without being judged.
            when (geoDetectData.geoType) {
                "circle" -> {
                    state = judgeCircleDetectState(geoDetectData.circleGeometry!!, location)
                }

                "polygon" -> {
                    state = judgePolygonDetectState(geoDetectData.polygonGeometry!!, location)
                }

                else -> {
                    // return@forEach only skips this element and works like continue, so the
                    // remaining targets are still judged.
                    return@forEach
                }
            }
            // Only IN counts, so a circle in the UNKNOWN margin band is not treated as inside.
            if (GeoDetectState.IN == state) {
                insideDetectArray.add(geoDetectData)
            }
        }
        "[PP3GGeoDetectUtil][getDetectTargetInsideList] エリア内ジオ数: ${insideDetectArray.size}"
        return insideDetectArray
    }

    /**
     * 円形ジオの現在地に対する判定を行う
     */
    fun judgeCircleDetectState(
        circleEntity: CircleGeometry,
        location: Location
    ): GeoDetectState {

        // distanceAdjusted also receives the radius, and its result is read so that zero or less
        // means the location is inside the circle.
        val distance = LocationUtil.distanceAdjusted(
            location.latitude, location.longitude,
            circleEntity.lat, circleEntity.lon, circleEntity.radius
        )
        "[PP3GGeoDetectUtil][judgeCircleDetectState] 判定距離: $distance"
        "[PP3GGeoDetectUtil][judgeCircleDetectState] 位置情報精度: ${location.accuracy}"
        "[PP3GGeoDetectUtil][judgeCircleDetectState] 半径の半分(Max:1Km): ${min(circleEntity.radius * 0.5, 1000.0)}"
        // Three bands: IN at distance 0 or below, OUT beyond the GPS accuracy plus half the radius
        // capped at 1000, and UNKNOWN between. Example: radius 400 and accuracy 20 give a margin
        // of 20 + 200 = 220, so distance 150 is UNKNOWN and 300 is OUT, while radius 5000 caps the
        // half at 1000.
        val state = if (0f >= distance) {
            GeoDetectState.IN
        } else if (distance > location.accuracy + min(
                (circleEntity.radius * 0.5), 1000.0
            )
        ) {
            GeoDetectState.OUT
        } else {
            GeoDetectState.UNKNOWN
        }
        return state
    }

    /**
     * 多角形ジオの現在地に対する判定を行う
     */
    fun judgePolygonDetectState(
        polygonInfoList: ArrayList<PolygonPoint>,
        location: Location
    ): GeoDetectState {
        // 始点を末尾に追加して多角形を閉じる
        polygonInfoList.add(polygonInfoList[0])
        // The closing point is appended to the caller's own list rather than a copy, so the list
        // passed in is changed, and an empty list throws IndexOutOfBoundsException at that append.
        val isInPolygon = PolygonHitTest.containsLocation(polygonInfoList, location)
        val state = if (isInPolygon) GeoDetectState.IN else GeoDetectState.OUT
        return state
    }

    /**
     * 判定対象ジオのソート処理
     */
    fun getSortedDetectTargets(
        geoDBAccessor: PP3GGeoDBAccessorIF,
        meshList: ArrayList<String>,
        currentLat: Double,
        currentLon: Double
    ): Pair<ArrayList<DetectData>, ArrayList<DetectData>> {
        var sortedCircleTargetList = arrayListOf<DetectData>()
        val polygonTargetList = arrayListOf<DetectData>()
        // Only geo areas in the given mesh codes are loaded, and a null or empty result returns
        // two empty lists.
        val geoDBDataList = geoDBAccessor.getGeoDataListByMeshList(meshList)
        if (geoDBDataList.isNullOrEmpty()) return Pair(sortedCircleTargetList, polygonTargetList)
        val geoDetectDataList = parseGeoDataList(geoDBDataList)
        if (geoDetectDataList.isEmpty()) return Pair(sortedCircleTargetList, polygonTargetList)
        val sortingGeoDistanceMap = hashMapOf<DetectData, Float>()

        for (geoDetectData in geoDetectDataList) {
            val geoType = geoDetectData.geoType
            // サークルの場合は中心座標とスタート座標の距離を図り、マップに格納
            if ("circle" == geoType) {
                // A circle entry without geometry is dropped from both lists.
                val circleGeometry = geoDetectData.circleGeometry ?: continue
                val distance = LocationUtil.distanceAdjusted(
                    currentLat, currentLon, circleGeometry.lat, circleGeometry.lon, circleGeometry.radius
                )
                sortingGeoDistanceMap[geoDetectData] = distance
            }
            // 多角形の場合はそのまま保持
            else {
                // Every non-circle type lands here, including unknown types as well as polygons,
                // in the parsed order.
                polygonTargetList.add(geoDetectData)
            }
        }
        // サークルのソート処理
        sortingGeoDistanceMap.forEach {
            "[PP3GGeoDetectUtil][sortGeoDetectList] ソート前のリスト key: ${it.key}, value: ${it.value}"
        }
        // CircleGeoのソート処理
        val sortedDistanceList = sortingGeoDistanceMap.toList().sortedWith(DistanceComparator())
        // toMap keeps the sorted order because it builds an insertion-ordered map, and no key is
        // lost because the keys already came from a map.
        sortedDistanceList.toMap().forEach { sorted ->
            "[PP3GGeoDetectUtil][sortGeoDetectList] ソート後のリスト key: ${sorted.key}, value: ${sorted.value}"
            sortedCircleTargetList.add(sorted.key)
        }
        return Pair(sortedCircleTargetList, polygonTargetList)
    }

    /**
     * 直近位置から距離をずらした6地点のGeofenceと、直近位置を中心とした大きめのGeofenceを作成する
     */
    fun createPolygonGeofenceList(lastKnownLocation: Location): MutableList<Geofence> {

        val offsetLocations: ArrayList<Location> = ArrayList<Location>(6)
        for (i in 0 until 6) {
            // The angles are 60, 120, 180, 240, 300 and 360 degrees for i = 0..5.
            val angle = 60 + (i * 60)
            val requestId = "PolyGeoArea_" + i
            offsetLocations.add(LocationUtil.offsetLocation(lastKnownLocation, angle, requestId))
        }
        // The result holds seven geofences: six 70 m circles at the offset points and one centred
        // on the last location.
        val geofences: MutableList<Geofence> = ArrayList()
        for (currentLocation in offsetLocations) {
            // Each request id is taken from the offset location's provider field, so the id
            // depends on what offsetLocation stored there, and a null provider throws.
            val requestId: String = currentLocation.provider!!
            geofences.add(
                createCircleGeofence(
                    requestId,
                    currentLocation.latitude,
                    currentLocation.longitude,
                    70f
                )
            )
        }
        // 直近位置を中心に大きめのGeofence（ID：PolyGeoAreaLarge）を追加
        geofences.add(
            createCircleGeofence(
                "PolyGeoAreaLarge",
                lastKnownLocation.latitude,
                lastKnownLocation.longitude,
                500f * 2)
        )

        "[PP3GGeoDetectUtil][createPolygonGeofenceList] ポリゴンジオリスト: $geofences"
        // The large circle's radius is 500 * 2 = 1000 m, and all seven geofences use ENTER and
        // EXIT transitions and never expire through createCircleGeofence.
        return geofences
    }

    /**
     * Geofence対象となる円形ジオリスト作成する
     *  @return Triple<追加対象Geofences, 削除対象geoIdリスト, 登録予定ジオ情報リスト（JSON）>
     */
    fun getAddAndRemoveCircleGeofenceList(circleDetectList: ArrayList<DetectData>, registeredList: JSONArray): Triple<ArrayList<Geofence>, ArrayList<String>, JSONArray> {
        "[PP3GGeoDetectUtil][getAddAndRemoveCircleGeofenceList] サークル検知対象リスト数: ${circleDetectList.size}"

        // サークルジオから登録対象リスト（JSON形式、最大50件）を作成
        val entrySchedulingGeofenceJson = JSONArray()
        for (targetCircle in circleDetectList) {
            val addCircleGeofenceJson = JSONObject()
            // The cap is checked before adding, so at most 50 entries are taken from the front of
            // circleDetectList, which are the 50 nearest when the list comes sorted from
            // getSortedDetectTargets.
            if (50 == entrySchedulingGeofenceJson.length()) break
            // geoId is put as an int but read back with optString, so every comparison below uses
            // its decimal text, such as "12".
            addCircleGeofenceJson.put("geoId", targetCircle.geoId)
            // A null circleGeometry throws here, so only circle entries may be passed in.
            addCircleGeofenceJson.put("lat", targetCircle.circleGeometry!!.lat)
            addCircleGeofenceJson.put("lon", targetCircle.circleGeometry.lon)
            addCircleGeofenceJson.put("radius", targetCircle.circleGeometry.radius)
            entrySchedulingGeofenceJson.put(addCircleGeofenceJson)
        }
        "[PP3GGeoDetectUtil][getAddAndRemoveCircleGeofenceList] 登録予定ジオリスト数: ${entrySchedulingGeofenceJson.length()}"
        "[PP3GGeoDetectUtil][getAddAndRemoveCircleGeofenceList] 登録予定ジオ情報リスト: $entrySchedulingGeofenceJson"

        val addGeofenceList = arrayListOf<Geofence>()
        val removeGeofenceList = arrayListOf<String>()

        // When both lists are empty the first branch runs with nothing to add, leaving both
        // results empty.
        when {
            // 登録済みが無い場合は登録予定のサークルをすべて追加
            (0 == registeredList.length()) -> {
                if (0 < entrySchedulingGeofenceJson.length()) {
                    for (k in 0 until entrySchedulingGeofenceJson.length()) {
                        val schedulingCircleGeofenceJson = entrySchedulingGeofenceJson.getJSONObject(k)
                        val circleGeoId = schedulingCircleGeofenceJson.optString("geoId")
                        addGeofenceList.add(
                            createCircleGeofence(
                                circleGeoId,
                                schedulingCircleGeofenceJson.optDouble("lat"),
                                schedulingCircleGeofenceJson.optDouble("lon"),
                                schedulingCircleGeofenceJson.optInt("radius").toFloat()
                            )
                        )
                    }
                }
            }
            // 登録予定が無い場合は登録済みをすべて削除
            (0 == entrySchedulingGeofenceJson.length()) -> {
                if (0 < registeredList.length()) {
                    for (i in 0 until registeredList.length()) {
                        val state = registeredList.getJSONObject(i)
                        removeGeofenceList.add(state.optString("geoId"))
                    }
                }
            }
            else -> {
                // 前回の登録済み情報のループ
                if (0 < registeredList.length()) {
                    // Every registered geoId that is not among the scheduled ones is marked for
                    // removal. Example: registered 1 and 2 with scheduled 2 and 3 remove 1 here
                    // and add 3 in the next loop, leaving 2 untouched.
                    for (i in 0 until registeredList.length()) {
                        val registeredJson = registeredList.getJSONObject(i)
                        var isFind = false
                        val registeredGeoId = registeredJson.optString("geoId")
                        if (0 < entrySchedulingGeofenceJson.length()) {
                            for (j in 0 until entrySchedulingGeofenceJson.length()) {
                                val existJson = entrySchedulingGeofenceJson.getJSONObject(j)
                                if (existJson.optString("geoId") == registeredGeoId) {
                                    isFind = true
                                    break
                                }
                            }
                        }
                        // A geoId listed twice in registeredList is added to the removal list once
                        // per occurrence.
                        if (!isFind) removeGeofenceList.add(registeredJson.optString("geoId"))
                    }
                }
                // 今回の登録予定の情報のループ
                if (0 < entrySchedulingGeofenceJson.length()) {
                    // Only ids not yet registered get geofences. Because only geoId is compared,
                    // an id that is already registered is not re-added even if its lat, lon or
                    // radius changed.
                    for (k in 0 until entrySchedulingGeofenceJson.length()) {
                        val schedulingJson = entrySchedulingGeofenceJson.getJSONObject(k)
                        val schedulingGeoId = schedulingJson.optString("geoId")
                        // 登録予定の情報が前回の登録済み情報に存在しない場合は追加対象リストに追加
                        var isExist = false
                        if (0 < registeredList.length()) {
                            for (i in 0 until registeredList.length()) {
                                val listJson = registeredList.getJSONObject(i).optString("geoId")
                                if (schedulingGeoId == listJson) {
                                    isExist = true
                                    break
                                }
                            }
                        }
                        if (!isExist) {
                            addGeofenceList.add(
                                createCircleGeofence(
                                    schedulingGeoId,
                                    schedulingJson.optDouble("lat"),
                                    schedulingJson.optDouble("lon"),
                                    schedulingJson.optInt("radius").toFloat()
                                )
                            )
                        }
                    }
                }
            }
        }
        "[PP3GGeoDetectUtil][getAddAndRemoveCircleGeofenceList] 追加対象Geofences数: ${addGeofenceList.size}, 追加対象Geofencesリスト: $addGeofenceList"
        "[PP3GGeoDetectUtil][getAddAndRemoveCircleGeofenceList] 削除対象Geofence数:${removeGeofenceList.size}, 削除対象Geofencesリスト: $removeGeofenceList"

        // The third value is the full scheduled list, not just the additions, with geoId, lat, lon
        // and radius for each entry.
        return Triple(addGeofenceList, removeGeofenceList, entrySchedulingGeofenceJson)
    }

    /**
     * 登録済みのGeofence（Circle）の中心地点と検知半径からGeofenceを作成する
     */
    private fun createCircleGeofence(
        requestId: String,
        lat: Double,
        lon: Double,
        radius: Float
    ): Geofence = Geofence.Builder()
        .setRequestId(requestId)
        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
        .setCircularRegion(lat, lon, radius)
        .setExpirationDuration(Geofence.NEVER_EXPIRE)
        .build()

    /**
     * ジオの滞在期間を、重なる他の滞在期間と統合して取得する
     */
    fun getGeoActiveTimeRange(
        targetGeoDBState: PP3GGeoStateDBEntity,
        geoDBStateList: ArrayList<PP3GGeoStateDBEntity>?
    ): Pair<Long, Long> {
        // 入場日時が無い場合は0となる
        val nowTime: Long = System.currentTimeMillis()
        // A missing or unparsable entry time becomes 0.
        var geoAtTimeDate: Long = parseGeoTime(targetGeoDBState.geoAtTime)
        // 退場日時が無い、または入場日時より前の場合は現在時刻を退場日時とする
        var geoLeftTimeDate: Long = parseGeoTime(targetGeoDBState.geoLeftTime)
        // An open stay ends at the current time, and an exit earlier than the entry is treated the
        // same way.
        if ((0L == geoLeftTimeDate) || (geoLeftTimeDate < geoAtTimeDate)) geoLeftTimeDate = nowTime
        if (geoDBStateList != null) {
            val geoAtTimeDateList = ArrayList<Pair<Long, Long>>()
            for (geoDBState in geoDBStateList) {
                val elementGeoAtTimeDate = parseGeoTime(geoDBState.geoAtTime)
                // Entries without a usable entry time are ignored entirely rather than treated as
                // starting at 0.
                if (0L == elementGeoAtTimeDate) continue
                var elementGeoLeftTimeDate = parseGeoTime(geoDBState.geoLeftTime)
                if ((0L == elementGeoLeftTimeDate) || (elementGeoLeftTimeDate < elementGeoAtTimeDate)) elementGeoLeftTimeDate = nowTime
                val elementStartEndDate = Pair(elementGeoAtTimeDate, elementGeoLeftTimeDate)
                geoAtTimeDateList.add(elementStartEndDate)
            }
            // 統合できる期間が無くなるまで繰り返す
            var isMerge = true
            // A pass that merges always moves the start strictly earlier or the end strictly
            // later, to values from the list, so the loop stops once a pass changes nothing.
            // Example: target 10:00–11:00 with 09:30–10:30 in the list becomes 09:30–11:00, and
            // the next pass finds no change.
            while (isMerge) {
                val geoLife = Pair(geoAtTimeDate, geoLeftTimeDate)
                val merge = mergeTimeRanges(geoLife, geoAtTimeDateList)
                geoAtTimeDate = merge.first
                geoLeftTimeDate = merge.second
                isMerge = merge.third
            }
        }
        return Pair(geoAtTimeDate, geoLeftTimeDate)
    }

    /**
     * Widens the range with each listed range that overlaps it and reports whether anything
     * changed. Comparisons are strict, so a range that ends exactly when the target starts is not
     * merged, and neither is one that starts exactly when it ends. A range lying fully inside the
     * target leaves it as it is.
     */
    private fun mergeTimeRanges(
        targetGeoLife: Pair<Long, Long>,
        geoLifeList: ArrayList<Pair<Long, Long>>
    ): Triple<Long, Long, Boolean> {

        var targetStartTime: Long = targetGeoLife.first
        var targetEndTime: Long = targetGeoLife.second
        var isMerge = false

        // Ranges are applied in list order within one pass, and each element is compared with the
        // range as already widened by the earlier ones.
        for (geoDBState in geoLifeList) {
            val startTime = geoDBState.first
            val endTime = geoDBState.second
            when {
                // 開始が同じで終了が後ろに延びる場合
                (startTime == targetStartTime && targetEndTime < endTime) -> {
                    isMerge = true
                    targetEndTime = endTime
                }
                // 開始が前にあり期間が重なる場合
                (startTime < targetStartTime && targetStartTime < endTime) -> {
                    isMerge = true
                    var newEndTime: Long = endTime
                    // The target keeps the later of the two ends, so a listed range that ends
                    // inside the target only moves the start.
                    if (targetEndTime >= endTime) newEndTime = targetEndTime
                    targetEndTime = newEndTime
                    targetStartTime = startTime
                }
                // 開始が後ろにあり期間が重なって終了が延びる場合
                (startTime > targetStartTime && startTime < targetEndTime && endTime > targetEndTime) -> {
                    isMerge = true
                    targetEndTime = endTime
                }
            }
        }
        return Triple(targetStartTime, targetEndTime, isMerge)
    }

    /**
     * 指定座標の前回登録位置に対する再登録判定を行う
     * [再登録判定対象] ①Geofence（サークル）にて判定対象のジオリスト更新時
     *                 ②Geofence（サークル）の前回登録時の座標と現在地の距離が1キロ超
     *                 ③Geofence（サークル）の前回の登録から3時間超経過
     */
    fun needsCircleGeofenceReregistration(
        sdkContext: PP3CSDKContextIF,
        geoPreference: SharedPreferences,
        currentLocation: Location
    ): Boolean {
        // ジオリソースの更新時間が前回登録時と異なる場合は再登録
        val registeredResourceUpdateTime = geoPreference.getLong("registered_circle_geo_resource_update_time", 0L)
        "[PP3GGeoDetectUtil][isReTensionCircleGeoArea] ジオリソース更新時間:${sdkContext.appSettingAccessor.geoResourceUpdateTime}, 前回登録に使用したジオリソース更新時間:$registeredResourceUpdateTime"
        // Any mismatch forces re-registration, including the first run, when the stored time is
        // the 0 default and the current update time differs.
        if (sdkContext.appSettingAccessor.geoResourceUpdateTime != registeredResourceUpdateTime) return true
        // 前回位置情報からの再判定
        // 前回登録の時間が存在していない、現在時刻より後、前回の登録から3時間を超えて経過した、または前回の登録位置情報が無いか地点が1Kmを超えて離れている場合
        val lastRegisteredTime = geoPreference.getLong("registered_circle_time", 0L)
        val nowTime = System.currentTimeMillis()
        val lastRegisteredGap = System.currentTimeMillis() - lastRegisteredTime
        "[PP3GGeoDetectUtil][isReTensionCircleGeoArea] 前回登録時間:$lastRegisteredTime, 現在時間:$nowTime, 差分:$lastRegisteredGap"
        // 10800000 ms is 3 × 60 × 60 × 1000, the three-hour limit, and a stored registration time
        // later than now also forces re-registration.
        if ((0L == lastRegisteredTime) || (nowTime < lastRegisteredTime) || (lastRegisteredGap > 10800000L)) return true
        // A missing location entry reads as an empty string and leads to true through the else
        // branch.
        val circleLocationInfoString: String = geoPreference.getString("registered_circle_location_info", null) ?: ""
        if (circleLocationInfoString.isNotEmpty()) {
            // A stored string that is not valid JSON, or that lacks lat or lon, throws
            // JSONException out of this function.
            val circleLocationInfoJson = JSONObject(circleLocationInfoString)
            val circleLat = circleLocationInfoJson.getDouble("lat")
            val circleLon = circleLocationInfoJson.getDouble("lon")
            val distance = LocationUtil.distanceMeters(currentLocation.latitude, currentLocation.longitude, circleLat, circleLon)
            "[PP3GGeoDetectUtil][isReTensionCircleGeoArea] 前回登録位置情報と現在地の距離:${distance}(M)"
            // A distance of exactly 1000 m or less keeps the registration, and false is returned
            // only when every check above passes.
            if (1000f < distance) return true
        } else return true
        return false
    }

    /**
     * DBのジオ日時文字列（UTC）をエポックミリ秒に変換する。変換できない場合は0を返す
     */
    private fun parseGeoTime(geoTime: String?): Long {
        if (null == geoTime) return 0
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // callers. Input must match yyyy/MM/dd HH:mm:ss.SSS and is read as UTC.
        val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        // Any parse failure returns 0, which the callers above treat as a missing time.
        return try {
            val date = simpleDateFormat.parse(geoTime)
            date?.time ?: 0
        } catch (e: Exception) {
            "[PP3GGeoLogGenerator][getGeoTimeWithString] ${e.message}"
            0
        }
    }

    /**
     * Orders pairs by their Float distance in ascending order using compareValues.
     */
    private class DistanceComparator : Comparator<Pair<DetectData, Float>> {
        override fun compare(a: Pair<DetectData, Float>, b: Pair<DetectData, Float>): Int =
            compareValues(a.second, b.second)
    }

    // listBのうちlistAに無いジオを抽出
    fun collectUnlistedTargetsReverse(
        listA: ArrayList<DetectData>,
        listB: ArrayList<DetectData>,
        resultList: ArrayList<DetectData>
    ): ArrayList<DetectData> {

        // Membership is checked by geoId only with a nested scan, so the cost grows with the
        // product of both list sizes. Entries are appended to resultList itself, which is also the
        // return value.
        for (dataB in listB) {
            var isExist = false
            for (dataA in listA) {
                if (dataB.geoId == dataA.geoId) {
                    isExist = true
                    break
                }
            }
            // Each duplicate in listB is appended separately when its geoId is absent from listA.
            if (!isExist) {
                resultList.add(dataB)
            }
        }
        return resultList
    }

    /**
     * 未登録ジオリストの抽出
     */
    fun collectUnlistedTargets(
        circleGeoTargetArray: ArrayList<DetectData>,
        inSideTargetList: ArrayList<DetectData>,
        noInTargetList: ArrayList<DetectData>
    ): ArrayList<DetectData> {

        // Uses the same geoId-only scan as collectUnlistedTargetsReverse. Entries of
        // circleGeoTargetArray that are absent from inSideTargetList are appended to
        // noInTargetList, which is changed in place, keeps any entries it already held and is
        // returned.
        for (inArea in circleGeoTargetArray) {
            var isExist = false
            for (inTarget in inSideTargetList) {
                if (inArea.geoId == inTarget.geoId) {
                    isExist = true
                    break
                }
            }

            if (!isExist) {
                noInTargetList.add(inArea)
            }
        }
        return noInTargetList
    }

}
