/*
 * Moves data left by an earlier SDK generation into the current one, then deletes the old storage.
 * migrateLegacyData drives the whole flow. It copies the UUID from a preference or an external
 * text file, serialises user segments to a private file, and carries link IDs, member IDs and
 * start flags into new preference files. It then calls fetchLocationData, which parses stored
 * location JSON and database rows into locationEntities and collects Wi-Fi scan records into
 * wifiDataHashMap. buildWifiBatches reads that map, so it returns data only after
 * migrateLegacyData has run on the same instance.
 */
package jp.co.evvetro.ppsdk.core.control

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Environment
import android.text.TextUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.ObjectOutputStream
import jp.co.evvetro.ppsdk.core.database.ContextDbSource
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToLong

/**********************************************************************
 *
 * PPSDK3 バージョンアップデータ引き継ぎ機構クラス
 *
 **********************************************************************/
class VersionUpManager(private val context: Context) {

    /** Context Parse Data Set */
    internal var locationEntities: ArrayList<PP3CLocationDBEntity> = arrayListOf()
    /**
     * Wi-Fi scan objects gathered by parseLocationEntity, keyed by "bssid_time". The same access
     * point at the same time is kept once, and the first object seen for a key wins.
     * locationEntities above is replaced as a whole by fetchLocationData, not appended to.
     */
    private var wifiDataHashMap: HashMap<String, JSONObject> = hashMapOf()

    //================================================================================================================================
    //
    //====================        データーファイル操作メソッド群      ====================
    //
    /** Logs Pref Key : Static String */
    private enum class LegacyKey {
        // The constant names, read through .name, are the literal keys read from and then removed
        // from the pp_settings_data preferences.
        PP_CUSTOM_ID, //以前のリンクID key
        PP_APP_VALUE, //以前の通知用ID key
        PP_ACTIVE_NOTIFICATION, //以前の通知強化フラグ key
    }

    /**
     * Reads the whole file as UTF-8 lines. The path is a plain string join of dir_path and
     * file_name, so dir_path must end with a separator. Returns null for an empty argument, a
     * missing path, a directory or any read error. An empty file gives an empty list. Synchronized
     * on this instance, like deleteFile and deleteDirectory.
     */
    @Synchronized
    private fun loadFileLines(file_name: String?, dir_path: String?): List<String>? {
        if (TextUtils.isEmpty(file_name) || TextUtils.isEmpty(dir_path)) {
            return null
        }
        val f = File(dir_path + file_name)
        if (!f.exists() || !f.isFile) {
            return null
        }
        val result: MutableList<String> = ArrayList()
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(f)
            val reader = BufferedReader(InputStreamReader(fis, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
            reader.forEachLine { line -> result += line }
            reader.close()
        } catch (e: Exception) {
            "[PP3CVersionUpManager][loadAllFileData] : ${e.message}"
            return null
        } finally {
            // A failure while closing also turns the result into null, even after every line was
            // read.
            try {
                fis?.close()
            } catch (e: Exception) {
                "[PP3CVersionUpManager][loadAllFileData] : ${e.message}"
                return null
            }
        }
        return result
    }

    //================================================================================================================================
    //
    //====================        ログ引き継ぎ関連メソッド群        ====================
    //
    /** Segment File Static Const */
    private val ppsdkSubdir: String = "/ppsdk3/"
    /**
     * Created under filesDir plus ppsdkSubdir; migrateLegacyData writes the serialised segment map
     * into it.
     */
    private val segmentFileName = "userdata_segment.data"

    /**
     * location data parse
     */
    private fun parseLocationEntity(objData: JSONObject): PP3CLocationDBEntity {
        val entity = PP3CLocationDBEntity()
        // Rounds to seven decimals. For example, 35.123456789 becomes 351234567.89, rounds to
        // 351234568, and divides back to 35.1234568. A missing key gives 0.0.
        entity.lat = objData.optDouble("lat", 0.0).times(10000000).roundToLong().toDouble().div(10000000)
        entity.lon = objData.optDouble("lon", 0.0).times(10000000).roundToLong().toDouble().div(10000000)
        // These float fields keep two decimals. For example, 12.345 becomes 1234.5, rounds to
        // 1235, and gives 12.35.
        entity.horAc = (objData.optDouble("hor_ac", 0.0).toFloat() * 100).roundToLong().toFloat() / 100
        entity.spd = (objData.optDouble("spd", 0.0).toFloat() * 100).roundToLong().toFloat() / 100
        entity.alt = objData.optDouble("alt", 0.0).times(100).roundToLong().toDouble().div(100)
        entity.course = (objData.optDouble("course", 0.0).toFloat() * 100).roundToLong().toFloat() / 100
        // The stored time is in seconds and is scaled to milliseconds, so 1600 becomes 1600000.
        // The connected_wifi time below is copied unscaled.
        entity.locationTime = objData.optLong("time", 0) * 1000
        entity.source = "location"
        objData.optJSONObject("connected_wifi")?.also { data ->
            entity.bssid = data.optString("bssid")
            entity.ssid = data.optString("ssid")
            entity.level = data.optInt("level")
            entity.wifiTime = data.optLong("time")
            entity.frequency = data.optInt("frequency")
            entity.supplicantState = data.optString("supplicant_state")
        }
        // Scan entries are not attached to the entity; they only feed wifiDataHashMap for
        // buildWifiBatches. getJSONObject throws if an element is not an object, which ends the
        // caller's try block.
        objData.optJSONArray("wifi")?.also join@{
            val arraysize = it.length()
            if (arraysize <= 0) {
                return@join
            }
            var i = 0
            while (i < arraysize) {
                val objDataChild = it.getJSONObject(i)
                val bssid = objDataChild.optString("bssid")
                val time = objDataChild.optLong("time")
                val key = "${bssid}_${time}"
                if (!wifiDataHashMap.containsKey(key)) {
                    wifiDataHashMap[key] = objDataChild
                }
                i++
            }
        }
        return entity
    }

    /**
     * get external pathname
     */
    private fun externalPath(addPathName: String): String? {
        // Gives a path only when external storage is emulated. Otherwise it returns null, and both
        // callers skip the external UUID file.
        return if (Environment.isExternalStorageEmulated()) {
            Environment.getExternalStorageDirectory().path + addPathName
        } else {
            null
        }
    }

    /**
     * Returns false for empty arguments or a missing file, otherwise the result of File.delete. It
     * uses the same path join as loadFileLines.
     */
    @Synchronized
    private fun deleteFile(file_name: String?, dir_path: String?): Boolean {
        if (TextUtils.isEmpty(file_name) || TextUtils.isEmpty(dir_path)) {
            return false
        }
        val f = File(dir_path + file_name)
        if (!f.exists()) {
            return false
        }
        return f.delete()
    }

    /**
     * Delete Ver2 UUID File
     */
    private fun deleteExternalUuidFile(): Boolean {
        // Both storage permissions must be granted, or the file at
        // <external>/EvveTro/<packageName>_ppsdk.txt is left in place.
        if (context.packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.packageName) != PackageManager.PERMISSION_GRANTED ||
            context.packageManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, context.packageName) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        var addPathName = "/EvveTro/"
        val uuidFileDir = externalPath(addPathName)
        if (TextUtils.isEmpty(uuidFileDir))  return false
        addPathName = "${context.packageName}_ppsdk.txt"
        return deleteFile(addPathName, uuidFileDir)
    }

    /**
     * Removes the directory and everything under it. Returns false for an empty or missing path,
     * or when part of the tree cannot be deleted.
     */
    @Synchronized
    private fun deleteDirectory(path: String): Boolean {
        if (TextUtils.isEmpty(path)) {
            return false
        }
        val file = File(path)
        if (!file.exists()) {
            return false
        }
        return file.deleteRecursively()
    }

    /**
     * 復号
     */
    private fun decryptUuid(uuid: String?): String? {
        if (uuid == null) return null
        var target: String? = null
        try {
            var head = uuid.substring(0, 1)
            // Only the first hex digit changes: its value drops by 7, wrapped into 0..15. For
            // example, "a" (10) becomes "3", and "2" gives -5 and 0xF = 11, which is "b". The
            // remaining characters are kept as they are.
            head = (Integer.toHexString(Integer.parseInt(head, 16) - 7 and 0xF))
            val arg = uuid.substring(1)
            target = head + arg
        } catch (e: NumberFormatException) {
            "[PP3CVersionUpManager][decryptionUuid] e:$e"
        } catch (e: IndexOutOfBoundsException) {
            "[PP3CVersionUpManager][decryptionUuid] e:$e"
        }
        // Returns null for null input, an empty string, or a first character that is not hex.
        return target
    }

    /**
     * Builds the location list from three sources in turn: the JSON array in pp_logs_data, the
     * rows returned by RawLocationReader, and the entities from TnLocationReader. Only the first
     * two sources are inside the try, so an exception keeps whatever was added before it and skips
     * the later steps in that block.
     */
    @SuppressLint("ApplySharedPref")
    private fun fetchLocationData() {
        val quickLocation = arrayListOf<PP3CLocationDBEntity>()
        try {
            //ファイルに保存された引き継ぎデータ
            if (getPrefs("pp_logs_data").contains("detail_to_be_location_history_key")) {
                val locationHistoryJson = getPrefs("pp_logs_data").getString("detail_to_be_location_history_key", null)
                locationHistoryJson?.also { srcDatas ->
                    val arrayData = JSONArray(srcDatas)
                    val arraysize = arrayData.length()
                    if (arraysize > 0) {
                        var i = 0
                        // Walks the array from its last element backwards and stops after 10000
                        // entries. For example, 12000 stored entries keep indexes 11999 down to
                        // 2000. Elements that are not objects are skipped but still count toward
                        // the limit.
                        while (10000 != i && i < arraysize) {
                            val locationJson = arrayData.optJSONObject(arrayData.length() - 1 - i)
                            locationJson?.also { data ->
                                quickLocation.add(parseLocationEntity(data))
                            }
                            i++
                        }
                    }
                }
                // The key is removed synchronously, so the history is not imported again on a
                // later run.
                getPrefs("pp_logs_data").edit().remove("detail_to_be_location_history_key").commit()
                "[PP3CVersionUpManager][fetchLocationData] 引き継ぎファイルロケーションデータ数 : ${quickLocation.size}"
            }
            //DBに保存された引き継ぎデータ
            val legacyLocationData = ContextDbSource.RawLocationReader(ContextDbSource(context)).executeWithRetry() as ArrayList<String>
            "[PP3CVersionUpManager][fetchLocationData] 引き継ぎDBロケーションデータ数 : ${legacyLocationData.size}"
            legacyLocationData.forEach { json ->
                val arrayData = JSONArray(json)
                // Each database row holds a JSON array, and only its first object becomes an
                // entity.
                val locationJson = arrayData.optJSONObject(0)
                locationJson?.also { data ->
                    quickLocation.add(parseLocationEntity(data))
                }
            }
            // The old database file is deleted only if every row above parsed without throwing.
            deleteFile("location.ppdb", appDataPath(context, "/files/ppsdk2/db/"))
        } catch (e: Exception) { }
        // This runs outside the try, so these entities are appended even if the earlier sources
        // failed.
        val tnLocationDatas = ContextDbSource.TnLocationReader(ContextDbSource(context)).executeWithRetry() as ArrayList<PP3CLocationDBEntity>
        "[PP3CVersionUpManager][fetchLocationData] 引き継ぎvlエリア数 : ${tnLocationDatas.size}"
        if (tnLocationDatas.isNotEmpty()) {
            quickLocation.addAll(tnLocationDatas)
        }
        locationEntities = quickLocation
    }

    internal fun getPrefs(name: String): SharedPreferences {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /**
     * Splits the collected scan objects into arrays of at most 10. For example, 23 entries give
     * batches of 10, 10 and 3. The order follows HashMap iteration, and an empty map returns an
     * empty list.
     */
    fun buildWifiBatches(): ArrayList<JSONArray> {
        val wifiDatas = ArrayList<JSONArray>()
        var jArray = JSONArray()
        for((_, json) in wifiDataHashMap) {
            jArray.put(json)
            if (10 == jArray.length()) {
                wifiDatas.add(jArray)
                jArray = JSONArray()
            }
        }
        if (jArray.length() > 0) {
            wifiDatas.add(jArray)
        }
        return wifiDatas
    }

    internal fun migrateLegacyData() {
        // Removals are written synchronously with commit, while new values are queued with apply.
        getPrefs("pp_common_data").edit().remove("jp.evvetro.ppsdkversion").commit()
        // Takes the UUID from tccm.cfg after decryptUuid; a missing or unparsable value leaves it
        // null.
        var uuid: String? = null
        /** Migrate UUID Processing */
        decryptUuid(getPrefs("tccm.cfg").getString("uuid", null)).also {
            uuid = it
        }
        var uuid2: String? = null //VER2のUUID
        // The second UUID is the first line of the external text file. It is read only when both
        // storage permissions are granted and external storage is emulated.
        if (context.packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.packageName) == PackageManager.PERMISSION_GRANTED &&
            context.packageManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, context.packageName) == PackageManager.PERMISSION_GRANTED) {
            var addPathName = "/EvveTro/"
            val uuidFileDir = externalPath(addPathName)
            if (!TextUtils.isEmpty(uuidFileDir)) {
                addPathName = "${context.packageName}_ppsdk.txt"
                val data = loadFileLines(addPathName, uuidFileDir)
                if (!(data.isNullOrEmpty()) && !TextUtils.isEmpty(data[0])) {
                    uuid2 = data[0]
                }
            }
        }
        // When both UUIDs exist and differ, the preference UUID becomes "uuid" and the file UUID
        // is kept as "old_uuid". If only the file UUID exists, it becomes "uuid". The external
        // file is deleted only when a UUID was migrated.
        if (uuid != null) {
            getPrefs("jp.evvetro.ppsdk3.pp3c_user_data").edit().putString("uuid", uuid).apply()
            if (uuid2 != null && uuid != uuid2) {
                getPrefs("jp.evvetro.ppsdk3.pp3c_user_data").edit().putString("old_uuid", uuid2).apply()
            }
            getPrefs("tccm.cfg").edit().remove("uuid").commit()
            deleteExternalUuidFile()
        } else {
            uuid2?.also {
                getPrefs("jp.evvetro.ppsdk3.pp3c_user_data").edit().putString("uuid", it).apply()
                deleteExternalUuidFile()
            }
        }
        //セグメントファイルの引き継ぎ
        val segmentDic = hashMapOf<String, String>()
        // Every segment value is cast to String, so a non-string entry throws ClassCastException
        // and stops the migration here.
        for ((key, value) in getPrefs("pp_user_segments").all) {
            segmentDic[key] = value as String
        }
        "[PP3CVersionUpManager][saveLocalFile] PPSDK2.0から引き継ぐセグメント: $segmentDic"
        val path = File(context.filesDir.toString() + ppsdkSubdir)
        val file = File(path, segmentFileName)
        var result : Boolean
        if (!path.exists()) {
            result = path.mkdirs()
        } else {
            result = true
        }
        // The file is created only when the directory exists or was made. If either step fails,
        // nothing is written, but the old segment preferences below are still cleared.
        if (!file.exists() && result) {
            result = file.createNewFile()
        }
        if (result) {
            val oos = ObjectOutputStream(FileOutputStream(file))
            oos.writeObject(segmentDic)
            oos.flush()
            oos.close()
        }
        /** 旧セグメントキー削除 */
        getPrefs("pp_user_segments").edit().clear().commit()
        //リンクID値
        getPrefs("pp_settings_data").getString(LegacyKey.PP_CUSTOM_ID.name, null)?.also {
            // Copied only when present, while the old key is removed in either case; the same
            // holds for the notification ID below.
            getPrefs("jp.evvetro.ppsdk3.pp3c_user_data").edit().putString("log_link_id", it).apply()
        }
        getPrefs("pp_settings_data").edit().remove(LegacyKey.PP_CUSTOM_ID.name).commit()
        //通知用ID値
        getPrefs("pp_settings_data").getString(LegacyKey.PP_APP_VALUE.name, null)?.also {
            getPrefs("jp.evvetro.ppsdk3.pp3c_user_data").edit().putString("push_member_id", it).apply()
        }
        getPrefs("pp_settings_data").edit().remove(LegacyKey.PP_APP_VALUE.name).commit()
        /** リファレンスデータ引き継ぎ */
        if (getPrefs("pp_permission_data").contains("pp_start_permissions_ppsdk_flag")) {
            // Each start flag is migrated only when its key exists, so a missing key leaves the
            // new preference unset rather than writing a default.
            val isStartFlag = getPrefs("pp_permission_data").getBoolean("pp_start_permissions_ppsdk_flag", false)
            getPrefs("jp.evvetro.ppsdk3.pp3c_sharepreference").edit().putBoolean("isSdkStart", isStartFlag).apply()
            getPrefs("pp_permission_data").edit().remove("pp_start_permissions_ppsdk_flag").commit()
        }
        if (getPrefs("pp_settings_data").contains(LegacyKey.PP_ACTIVE_NOTIFICATION.name)) {
            // Unlike the other flags, this one reads with a default of true.
            val active = getPrefs("pp_settings_data").getBoolean(LegacyKey.PP_ACTIVE_NOTIFICATION.name, true)
            getPrefs("jp.evvetro.ppsdk3.pp3c_sharepreference").edit().putBoolean("isNoticeStart", active).apply()
            getPrefs("pp_settings_data").edit().remove(LegacyKey.PP_ACTIVE_NOTIFICATION.name).commit()
        }
        if (getPrefs("pp_permission_data").contains("pp_start_permissions_geoarea_flag")) {
            val active = getPrefs("pp_permission_data").getBoolean("pp_start_permissions_geoarea_flag", false)
            getPrefs("jp.evvetro.ppsdk3.pp3c_sharepreference").edit().putBoolean("isGeoStart", active).apply()
            getPrefs("pp_permission_data").edit().remove("pp_start_permissions_geoarea_flag").commit()
        }
        if (getPrefs("pp_permission_data").contains("pp_start_permissions_beacon_flag")) {
            val active = getPrefs("pp_permission_data").getBoolean("pp_start_permissions_beacon_flag", false)
            getPrefs("jp.evvetro.ppsdk3.pp3c_sharepreference").edit().putBoolean("isBeaconStart", active).apply()
            getPrefs("pp_permission_data").edit().remove("pp_start_permissions_beacon_flag").commit()
        }
        if (getPrefs("pp_permission_data").contains("pp_start_permissions_wifi_flag")) {
            val active = getPrefs("pp_permission_data").getBoolean("pp_start_permissions_wifi_flag", false)
            getPrefs("jp.evvetro.ppsdk3.pp3c_sharepreference").edit().putBoolean("isWifiStart", active).apply()
            getPrefs("pp_permission_data").edit().remove("pp_start_permissions_wifi_flag").commit()
        }
        /** Migrate Logs Data Processing */
        //ファイル＆DBからのロケーションデータ取得
        fetchLocationData()
        //SQLITE
        deleteDirectory(appDataPath(context, "/files/db/profilepassportlogger"))
        // These deletions come after fetchLocationData, because it reads pp_logs_data and may
        // delete a file under /files/ppsdk2/db/.
        deleteDirectory(appDataPath(context, "/files/ppsdk2"))
        //SHARED
        val prefsPath = appDataPath(context, "/shared_prefs/")
        // Deletes the preference XML files directly. Each name matches a getPrefs name with ".xml"
        // added, for example "tccm.cfg" with "tccm.cfg.xml".
        prefFileNames.forEach {
            deleteFile(it, prefsPath)
        }
    }

    companion object {
        /**
         * Joins the app's data directory with the suffix; every suffix passed in starts with "/".
         */
        private fun appDataPath(context: Context, addPathName: String): String {
            return context.applicationInfo.dataDir + addPathName
        }

        /**
         * The preference files removed at the end of migrateLegacyData. Missing files are skipped
         * because deleteFile returns false for them.
         */
        private val prefFileNames = mutableListOf(
            "logger_debug.xml",
            "pp_app_config.xml",
            "pp_batch_pref.xml",
            "pp_common_data.xml",
            "pp_geo_data.xml",
            "pp_logs_data.xml",
            "pp_permission_data.xml",
            "pp_schedule.xml",
            "pp_settings_data.xml",
            "pp_user_segments.xml",
            "tccm.cfg.xml",
            "tccm_logs.cfg.xml",
        )
    }
}
