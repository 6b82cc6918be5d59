/*
 * Keeps an app's S3-hosted resources up to date: it authenticates the app, fetches a per-user or
 * default remote config from S3, and tells registered listeners about remote config, notice and
 * geo changes. Updates start on two paths: the registered UpdateS3ResourceTask, throttled by the
 * stored auth time, and updateState, which posts one run onto the SDK thread when the SDK turns
 * active. Both paths end in doUpdate in the companion. The lock, the three callback maps and the
 * sdkActive flag live in the companion, so every instance shares them. Progress is kept as
 * preference timestamps, which are compared with the times reported by the auth API.
 */
package jp.co.evvetro.ppsdk.core.s3update

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.security.MessageDigest
import java.util.Date
import jp.co.evvetro.ppsdk.core.util.DateUtil
import jp.co.evvetro.ppsdk.core.control.PP3CSDKController
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3TokenAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF
import org.json.JSONException
import org.json.JSONObject

/**
 * S3リソース更新(RemoteConfig)処理管理クラス
 */
internal class S3ResourceManager(
    private val context: Context,
    private val ppsdkStateAccessor: PP3CPPSdkStateAccessorIF,
    private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
    taskManager: PP3CTaskManagerIF,
    private val networkAccessor: PP3CNetworkAccessorIF,
    private val userDataAccessor: PP3CUserDataAccessorIF,
    private val appSettingAccessor: PP3CAppSettingAccessorIF,
    private val remoteConfigAccessor: PP3CRemoteConfigAccessorIF,
    private val s3TokenAccessor: PP3CS3TokenAccessorIF,
    private val s3ResourceAccessor: PP3CS3ResourceAccessorIF): PP3CS3ResourceManagerIF {

    /**
     * Shares this manager's accessors, so the preference store it reads is the same one
     * updateState resets on STOP.
     */
    private val updateTask: UpdateS3ResourceTask = UpdateS3ResourceTask(
        TASK_UPDATE_S3RESOURCE,
        sharePreferenceAccessor,
        networkAccessor,
        userDataAccessor,
        appSettingAccessor,
        remoteConfigAccessor,
        s3TokenAccessor,
        s3ResourceAccessor
    )

    /**
     * Adds the adid task's id to the update task's mPreTasks before the task is handed to the task
     * manager, so the list is filled at registration.
     */
    init {
        updateTask.mPreTasks.add("PP3AAdidManager_GetAdidTask")
        taskManager.addTask(updateTask, true)
    }

    companion object {

        /**
         * Identifier under which the update task is registered.
         */
        private const val TASK_UPDATE_S3RESOURCE = "PP3CS3ResourceManager_UpdateS3ResourceTask"

        /**
         * Preference keys for stored epoch-millisecond times; the last three hold resource update
         * times taken from the auth response.
         */
        private const val PREF_APP_AUTH_LAST_TIME = "app_auth_last_time"
        private const val PREF_APP_AUTH_OTHER_COMPONENT_TIME = "app_auth_other_component_time"
        private const val PREF_REMOTECONFIG_LAST_TIME = "remoteconfig_update_last_time"
        private const val PREF_NOTICE_LAST_TIME = "notice_update_last_time"
        private const val PREF_GEO_LAST_TIME = "geo_update_last_time"

        /**
         * Seconds (3 hours); doTask multiplies the interval by 1000 before comparing it with
         * millisecond times.
         */
        private const val DEFAULT_REMOTECONFIG_UPDATE_INTERVAL = 10800
        /**
         * One lock for all instances; it covers only the auth and remote config steps of doUpdate,
         * not the notice and geo callbacks.
         */
        private val lock = Any()
        /**
         * Callbacks keyed by caller id; registering an id again replaces the earlier callback.
         */
        private val remoteConfigCallbacks = HashMap<String, () -> Boolean>()
        private val noticeCallbacks = HashMap<String, () -> Boolean>()
        private val geoCallbacks = HashMap<String, () -> Boolean>()

        // SDKアクティブ状態
        private var sdkActive = false

        /**
         * S3リソース更新処理実行関数
         */
        private fun runS3Update(s3ResourceManager: S3ResourceManager) {
            // Runs a full update stamped with the current wall-clock time, skipping the interval
            // check that doTask applies.
            runUpdate(
                context = s3ResourceManager.context,
                sharePreferenceAccessor = s3ResourceManager.sharePreferenceAccessor,
                networkAccessor = s3ResourceManager.networkAccessor,
                userDataAccessor = s3ResourceManager.userDataAccessor,
                appSettingAccessor = s3ResourceManager.appSettingAccessor,
                remoteConfigAccessor = s3ResourceManager.remoteConfigAccessor,
                s3TokenAccessor = s3ResourceManager.s3TokenAccessor,
                s3ResourceAccessor = s3ResourceManager.s3ResourceAccessor,
                time = Date().time
            )
        }

        /**
         * S3リソース更新処理実行関数
         */
        fun runUpdate(
            context: Context,
            sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
            networkAccessor: PP3CNetworkAccessorIF,
            userDataAccessor: PP3CUserDataAccessorIF,
            appSettingAccessor: PP3CAppSettingAccessorIF,
            remoteConfigAccessor: PP3CRemoteConfigAccessorIF,
            s3TokenAccessor: PP3CS3TokenAccessorIF,
            s3ResourceAccessor: PP3CS3ResourceAccessorIF,
            time: Long
        ): Int {
            // Entry point that takes an explicit time, so callers decide the timestamp that gets
            // stored as the last auth time.
            return doUpdate(
                context,
                sharePreferenceAccessor,
                networkAccessor,
                userDataAccessor,
                appSettingAccessor,
                remoteConfigAccessor,
                s3TokenAccessor,
                s3ResourceAccessor,
                time
            )
        }

        /**
         * S3リソース更新処理(RemoteConfig)
         */
        private fun doUpdate(
            context: Context,
            sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
            networkAccessor: PP3CNetworkAccessorIF,
            userDataAccessor: PP3CUserDataAccessorIF,
            appSettingAccessor: PP3CAppSettingAccessorIF,
            remoteConfigAccessor: PP3CRemoteConfigAccessorIF,
            s3TokenAccessor: PP3CS3TokenAccessorIF,
            s3ResourceAccessor: PP3CS3ResourceAccessorIF,
            time: Long
        ): Int {
            // The notice and geo flags are reset to true before their loops, so these starting
            // values are never read.
            var remoteConfigUpdated = false
            var noticeConfigUpdated = true
            var geoConfigUpdated = true
            // Serializes auth and remote config work, so two threads never update the token or
            // remote config at once.
            synchronized(lock){
                val packageName = context.packageName
                // Time at which another component last authenticated; 0 means never.
                val otherComponentApp2ServerTime =
                    sharePreferenceAccessor.getLong(PREF_APP_AUTH_OTHER_COMPONENT_TIME, 0L)
                // Labelled block: return@app2Server skips to the remote config check, while a
                // plain return leaves doUpdate.
                run app2Server@{
                    if (otherComponentApp2ServerTime != 0L
                        && otherComponentApp2ServerTime <= time
                        && time - otherComponentApp2ServerTime <= 60000 /* 1分以内 */
                    ) {
                        // Skips auth if another component authenticated at most 60000 ms before
                        // time, e.g. other=1,000,000 and time=1,030,000; a stamp later than time
                        // does not count.
                        return@app2Server
                    }
                    val appAuthResponse = networkAccessor.requestAppAuth(
                        appAuthUrl = PP3CNetworkAccessorIF.appAuthUrl,
                        packageName = context.packageName,
                        appAuthKey = appSettingAccessor.appAuthKey
                    )
                    // A status other than "200" is logged; the update then continues with the
                    // existing session token or, if there is none, ends with 0.
                    if (appAuthResponse.first != "200") {
                        val debugLogGeneratorIF = PP3CSDKController.getInstance(context).mSdkContext.debugLogGenerator
                        debugLogGeneratorIF.generateDebugLog(
                            "debug",
                            "アプリ認証API(S3リソース更新処理) 認証失敗(Code:${appAuthResponse.first}, Data:${appAuthResponse.second})",
                            null
                        )
                        if (s3TokenAccessor.sessionToken != null) {
                            return@app2Server
                        }
                        // The only path that returns 0: auth failed and no session token is held.
                        return 0
                    }
                    // A null body skips parsing, and the remote config check still runs with the
                    // stored update times.
                    appAuthResponse.second?.also {
                        try {
                            // レスポンス(JSON)のパース
                            val jsonObj = JSONObject(it)
                            // S3リソースアクセストークン
                            val s3resourceToken = jsonObj.getJSONObject("credential")
                            // The token is stored before the last-auth time, so doTask's throttle
                            // starts only after a credential was parsed.
                            s3TokenAccessor.updateS3Token(s3resourceToken)

                            // アプリ認証最終送信時間保存
                            sharePreferenceAccessor.putLong(PREF_APP_AUTH_LAST_TIME, time)

                            // Each of the five keys below falls back to 0 on its own when missing,
                            // so one absent key does not abort the rest.
                            val resourceUpdateTimes = jsonObj.getJSONObject("app_resource_update_time");
                            try {
                                appSettingAccessor.remoteconfigUpdateTime = resourceUpdateTimes.getLong("remoteconfig")
                            } catch (e: JSONException) {
                                appSettingAccessor.remoteconfigUpdateTime = 0
                            }
                            try {
                                appSettingAccessor.geoResourceUpdateTime = resourceUpdateTimes.getLong("geo")
                            } catch (e: JSONException) {
                                appSettingAccessor.geoResourceUpdateTime = 0
                            }
                            try {
                                appSettingAccessor.beaconUpdateTime = resourceUpdateTimes.getLong("beacon")
                            } catch (e: JSONException) {
                                appSettingAccessor.beaconUpdateTime = 0
                            }
                            try {
                                appSettingAccessor.wifiUpdateTime = resourceUpdateTimes.getLong("wifi")
                            } catch (e: JSONException) {
                                appSettingAccessor.wifiUpdateTime = 0
                            }
                            try {
                                appSettingAccessor.noticeResourceUpdateTime = resourceUpdateTimes.getLong("notice")
                            } catch (e: JSONException) {
                                appSettingAccessor.noticeResourceUpdateTime = 0
                            }
                        } catch (e: JSONException) {
                            // Bad JSON or a missing credential or app_resource_update_time keeps
                            // going with an existing token, else returns 1.
                            if (s3TokenAccessor.sessionToken != null) {
                                return@app2Server
                            }
                            return 1
                        }
                    }
                }

                // The remote config is fetched only when the server's update time differs from the
                // one last recorded.
                val lastUpdateTime = sharePreferenceAccessor.getLong(PREF_REMOTECONFIG_LAST_TIME, 0L)
                if (appSettingAccessor.remoteconfigUpdateTime != lastUpdateTime){
                    // ユーザ個別RemoteConfigチェック
                    val s3PathEncrypt = "android/$packageName"
                    // パッケージ名のSHA-256ハッシュ値(16進数表示)
                    val s3KeyBase = "ppsdk3-s3" + "/" +
                            MessageDigest.getInstance("SHA-256").digest(s3PathEncrypt.toByteArray())
                                .joinToString(separator = "", transform = { "%02x".format(it) }) +
                            "/" + "remoteconfig" + "/"
                    // The prefix is "ppsdk3-s3/" + lowercase hex SHA-256 of "android/<package>" +
                    // "/remoteconfig/"; listing passes null as its second argument.
                    val response = s3ResourceAccessor.listObjects(s3KeyBase, null)
                    if (response != null) {
                        var remoteConfigS3Key = ""
                        var updateTime = ""
                        // A null or empty listing leaves the stored time untouched, so the next
                        // run tries again.
                        if (response.s3Data.size > 0) {
                            val adid = userDataAccessor.adid
                            // ユーザ個別RemoteConfigの検索
                            var isPersonalized = false
                            var personalizedUpdateTime = ""
                            var defaultUpdateTime = ""
                            // Stops at the first per-adid match; a default file listed after it is
                            // not read, but it is not needed then.
                            for (s3Data in response.s3Data) {
                                if (s3Data.s3Key.contains(s3KeyBase + "adid/$adid" + "/" + "remoteconfig.json.gz")) {
                                    isPersonalized = true
                                    personalizedUpdateTime = s3Data.fileLastModified
                                    break
                                }
                                // The default check cannot match the per-adid key, because
                                // "adid/<adid>/" sits between the prefix and the file name.
                                if (s3Data.s3Key.contains(s3KeyBase + "remoteconfig.json.gz")) {
                                    defaultUpdateTime = s3Data.fileLastModified
                                }
                            }
                            // When neither file is listed, nothing is downloaded, but the update
                            // time is still recorded below.
                            if (personalizedUpdateTime.isNotEmpty() || defaultUpdateTime.isNotEmpty()) {
                                if (isPersonalized) {
                                    remoteConfigS3Key = s3KeyBase + "adid/$adid" + "/" + "remoteconfig.json.gz"
                                    updateTime = personalizedUpdateTime
                                } else {
                                    remoteConfigS3Key = s3KeyBase + "remoteconfig.json.gz"
                                    updateTime = defaultUpdateTime
                                }
                                // Converts the S3 last-modified string into the epoch form stored
                                // by the remote config accessor.
                                val lastModifiedTime = DateUtil.getUTCEpochTimeWithString(
                                    updateTime,
                                    true
                                )
                                // リモートコンフィグ更新
                                if (remoteConfigAccessor.s3key != remoteConfigS3Key
                                    || remoteConfigAccessor.updateTime != lastModifiedTime
                                ) {
                                    // Downloads only if the chosen key or its modification time
                                    // differs from what is stored, so an unchanged file is not
                                    // fetched twice.
                                    val response = s3ResourceAccessor.getObject(remoteConfigS3Key)
                                    // A null or empty download leaves the old config, yet the
                                    // update time is still recorded, so it is not retried until
                                    // the server time changes.
                                    if (response != null && response.isNotEmpty()) {
                                        remoteConfigAccessor.updateRemoteConfig(remoteConfigS3Key, lastModifiedTime, response)
                                        remoteConfigUpdated = true
                                    }
                                }
                            }
                            // RemoteConfig更新最終時間更新
                            sharePreferenceAccessor.putLong(PREF_REMOTECONFIG_LAST_TIME, appSettingAccessor.remoteconfigUpdateTime)
                        }
                    }
                }
            }

            // Runs outside the lock; each callback's Boolean result is ignored here.
            if (remoteConfigUpdated) {
                remoteConfigCallbacks.forEach { (_, update) ->
                    update()
                }
            }

            // Notice and geo are handled through callbacks only: no download happens here.
            val lastNoticeUpdateTime = sharePreferenceAccessor.getLong(PREF_NOTICE_LAST_TIME, 0L)
            if (appSettingAccessor.noticeResourceUpdateTime != lastNoticeUpdateTime){
                noticeConfigUpdated = true
                // Kotlin's and does not short-circuit, so every callback runs even after one
                // returns false.
                noticeCallbacks.forEach { (_, update) ->
                    noticeConfigUpdated = noticeConfigUpdated and update()
                }
                // The time is stored only if all callbacks returned true, so a false makes the
                // next run call them all again; with no callbacks the time is stored at once.
                if (noticeConfigUpdated){
                    // notice更新最終時間更新
                    sharePreferenceAccessor.putLong(PREF_NOTICE_LAST_TIME, appSettingAccessor.noticeResourceUpdateTime)
                }
            }

            // Same rule as notice: the geo time is stored only once every geo callback succeeds.
            val lastGeoUpdateTime = sharePreferenceAccessor.getLong(PREF_GEO_LAST_TIME, 0L)
            if (appSettingAccessor.geoResourceUpdateTime != lastGeoUpdateTime){
                geoConfigUpdated = true
                geoCallbacks.forEach { (_, update) ->
                    geoConfigUpdated = geoConfigUpdated and update()
                }
                if (geoConfigUpdated){
                    // geo更新最終時間更新
                    sharePreferenceAccessor.putLong(PREF_GEO_LAST_TIME, appSettingAccessor.geoResourceUpdateTime)
                }
            }
            // Every path that gets past auth ends with 1, whatever happened to the individual
            // resources.
            return 1
        }

    }

    /**
     * Writes to the shared static map, so the callback serves every instance.
     */
    override fun addGeoCallback(callBackId: String, geoCallback: () -> Boolean) {
        geoCallbacks[callBackId] = geoCallback
    }

    override fun addNoticeCallback(callBackId: String, noticeConfigCallback: () -> Boolean) {
        noticeCallbacks[callBackId] = noticeConfigCallback
    }

    override fun addRemoteConfigCallback(callBackId: String, remoteConfigCallback: () -> Boolean) {
        remoteConfigCallbacks[callBackId] = remoteConfigCallback
    }

    /**
     * Removing an unknown id has no effect.
     */
    override fun delGeoCallback(callBackId: String) {
        geoCallbacks.remove(callBackId)
    }

    override fun delNoticeCallback(callBackId: String) {
        noticeCallbacks.remove(callBackId)
    }

    override fun delRemoteConfigCallback(callBackId: String) {
        remoteConfigCallbacks.remove(callBackId)
    }

    /**
     * Sets sdkActive from the SDK state, and on an inactive-to-active change runs one update on
     * the given thread.
     */
    override fun updateState(sdkThread: HandlerThread) {
        var preWork = sdkActive
        when (ppsdkStateAccessor.pPSdkState) {
            PP3CPPSdkState.INIT, PP3CPPSdkState.LOADING -> {
                sdkActive = true
            }
            PP3CPPSdkState.START, PP3CPPSdkState.WORK, PP3CPPSdkState.REMOTE_STOP -> {
                sdkActive = true
            }
            PP3CPPSdkState.STOP -> {
                sdkActive = false
                // Clearing the last-auth time makes doTask skip its interval check on the next
                // active run.
                updateTask.sharePreferenceAccessor.putLong(PREF_APP_AUTH_LAST_TIME, 0L)
            }
        }
        // Posts only on the false-to-true change, so repeated active states do not queue extra
        // updates.
        if (!preWork && sdkActive){
            Handler(sdkThread.looper).post { runS3Update(this) }
        }
    }

    /**
     * Task-manager wrapper around runUpdate that adds an active check and an auth interval
     * throttle.
     */
    private class UpdateS3ResourceTask(
        taskId: String,
        val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
        private val networkAccessor: PP3CNetworkAccessorIF,
        private val userDataAccessor: PP3CUserDataAccessorIF,
        private val appSettingAccessor: PP3CAppSettingAccessorIF,
        private val remoteConfigAccessor: PP3CRemoteConfigAccessorIF,
        private val s3TokenAccessor: PP3CS3TokenAccessorIF,
        private val s3ResourceAccessor: PP3CS3ResourceAccessorIF
    ) : PP3CBaseTask(taskId) {

        /**
         * Returns 1 without doing anything while the SDK is inactive or the auth interval has not
         * passed.
         */
        override fun doTask(context: Context): Int {

            if (!sdkActive) {
                return 1
            }
            val nowTime = Date().time
            // Example: last=T with the default 10800 s interval skips until T+10,800,000 ms; a
            // stored 0, a last time not before now, or a null interval runs at once.
            val appAuthLastTime = sharePreferenceAccessor.getLong(PREF_APP_AUTH_LAST_TIME, 0L)
            if (appAuthLastTime != 0L) {
                if (nowTime > appAuthLastTime) {
                    val interval = remoteConfigAccessor.getValue(
                        "app_auth_api_update_interval",
                        Int::class.java,
                        DEFAULT_REMOTECONFIG_UPDATE_INTERVAL
                    )
                    interval?.also {
                        val intervalMills = it * 1000L
                        if (appAuthLastTime + intervalMills > nowTime) {
                            return 1
                        }
                    }
                }
            }
            // Stamps the run with the same nowTime used for the throttle check.
            return runUpdate(
                context,
                sharePreferenceAccessor,
                networkAccessor,
                userDataAccessor,
                appSettingAccessor,
                remoteConfigAccessor,
                s3TokenAccessor,
                s3ResourceAccessor, nowTime
            )
        }
    }
}
