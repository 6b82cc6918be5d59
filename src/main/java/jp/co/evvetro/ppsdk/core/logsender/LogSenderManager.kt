/*
 * Stores log rows through a DB accessor and uploads them in batches of up to 100 rows to a log
 * endpoint, deleting rows only after a "200" reply. buildAndPost groups the rows by log type into
 * one JSON body and adds app identifiers and an encrypted PPAUTH header. Sending runs on demand
 * (sendRTLogs, resendLogWhenFailed) or from a registered task that is limited by a
 * remote-configured interval. A second task deletes rows older than a configured lifetime. The
 * companion object's readiness flag, identifiers, lock and callback map are shared by every
 * instance and both tasks.
 */
package jp.co.evvetro.ppsdk.core.logsender

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.util.EncryptUtil
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSenderManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF
import kotlin.ExperimentalUnsignedTypes
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor builds the send and delete tasks, registers them with the task manager and
 * copies the identifiers into the companion object.
 */
class LogSenderManager (
    context: Context,
    private val ppsdkStateAccessor: PP3CPPSdkStateAccessorIF,
    private val logDBAccessor: PP3CLogDBAccessorIF,
    private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
    taskManager: PP3CTaskManagerIF,
    private val networkAccessor: PP3CNetworkAccessorIF,
    userDataAccessor: PP3CUserDataAccessorIF,
    appSettingAccessor: PP3CAppSettingAccessorIF,
    remoteConfigAccessor: PP3CRemoteConfigAccessorIF
) : PP3CLogSenderManagerIF {

    // データ送信用のタスク
    private val sendLogTask: SendLogTask = SendLogTask(
        "PP3CLogSenderManager_SendLogTask",
        logDBAccessor,
        networkAccessor,
        sharePreferenceAccessor,
        remoteConfigAccessor)

    // データ削除用のタスク
    private val deleteLogTask: DeleteLogTask = DeleteLogTask(
        "PP3CLogSenderManager_DeleteLogTask",
        logDBAccessor,
        remoteConfigAccessor)

    companion object {
        // Set to true only when the state is WORK, and set to false for any state other than WORK
        // or LOADING; LOADING keeps the previous value. While it is false, both tasks return 1
        // without doing any work.
        private var sdkReady = false

        // sendLogs, SendLogTask and DeleteLogTask all hold this lock, so sending and expiry
        // deletion never overlap.
        private val lock = Any()

        // Keyed by callback id, so adding an id that is already present replaces its callback.
        // Every access synchronizes on the map itself.
        private val beforeLogSendCallbacks : HashMap<String,  () -> Boolean> = HashMap<String, () -> Boolean>()

        // These four values are written by every instance's init and read by buildAndPost for the
        // body and the PPAUTH string.
        private var appVersion: String = ""
        private var packageName: String = ""
        private var uuid: String = ""
        private var appAuthKey: String = ""

        // ログ送信
        fun  postLogs(logs: ArrayList<PP3CLogDBEntity>, networkAccessor: PP3CNetworkAccessorIF): Pair<String?, String?> {
            // Callers check the first element of the returned pair against "200" to decide whether
            // to delete the posted rows.
            return this.buildAndPost(logs, networkAccessor)
        }

        /**
         * ログのカテゴリを表すenum
         */
        private enum class LogCategory(val jsonKey: String, val logType: String) {
            /**
             * Each entry pairs the key written under "logs" with the logType stored on a row. A
             * row whose type matches no entry is left out of the body, but its id is still in the
             * delete list after a 200 reply.
             */
            USERS("users", "user"),
            LOCATION("locations", "location"),
            GEOS("geos", "geo"),
            NOTICES("notices", "notice"),
            DEBUGS("debugs", "debug"),
            WIFIS("wifis", "wifi"),
            VISITS("visits", "visit")
        }

        // Builds the request body with os, ver, app, uuid, timestamp and logs, builds the auth
        // header, and posts with an empty parameter map.
        @ExperimentalUnsignedTypes
        private fun buildAndPost(logs: ArrayList<PP3CLogDBEntity>, networkAccessor: PP3CNetworkAccessorIF): Pair<String?, String?> {
            val url = PP3CConst.getLogSendURL()
            val method = "POST"
            val paramList = HashMap<String, String>()
            val request = JSONObject()

            request.put("os", "android")
            request.put("ver", appVersion)
            request.put("app", packageName)
            request.put("uuid", uuid)
            // The same millisecond value goes into the body and into the PPAUTH string, so the two
            // always match.
            val nowTimestamp = System.currentTimeMillis()
            request.put("timestamp", nowTimestamp)
            // For example, package "a.b", timestamp 1000 and uuid "u" give
            // "PP3API-LOG1.0.0_android_a.b_1000_u". EncryptUtil.encryptAes256Ecb then encrypts
            // this string with appAuthKey.
            val ppAuth = StringBuilder()
                .append("PP3API-LOG1.0.0").append("_")
                .append("android").append("_")
                .append(packageName).append("_")
                .append(nowTimestamp).append("_")
                .append(uuid)
                .toString()
            val encryptPPAuth = EncryptUtil.encryptAes256Ecb(appAuthKey, ppAuth)

            val logJsonData = JSONObject()
            // 新しいマップを利用してJSONArrayを格納
            val jsonArrays = linkedMapOf<String, JSONArray>()

            // 動的にカテゴライズ
            for (eachEntity in logs) {
                // This is a linear search over the seven categories and gives null for an unknown
                // logType.
                val category = LogCategory.values().find { it.logType == eachEntity.logType }
                category?.let {
                    // The array for a key is created on the first row of that category. Each row's
                    // log string is parsed with JSONObject, which throws JSONException on
                    // malformed text.
                    jsonArrays.getOrPut(it.jsonKey) { JSONArray() }
                        .put(JSONObject(eachEntity.log))
                }
            }

            // 動的にJSONオブジェクトを構築
            for (category in LogCategory.values()) {
                // Every category key is written even when it has no rows, so "logs" always holds
                // all seven arrays.
                val eachJsonData = jsonArrays.get(category.jsonKey) ?: JSONArray()
                logJsonData.put(category.jsonKey, eachJsonData)
            }

            request.put("logs", logJsonData)

            // Header
            val requestString = request.toString()
            val headerList = HashMap<String, String>()
            headerList["Content-type"] = "application/json"
            PP3CNetworkAccessorIF.defaultUserAgent?.let {
                headerList["User-Agent"] = it
            }
            // If encryption returns null, the header is sent as an empty string.
            headerList["PPAUTH"] = encryptPPAuth ?: ""

            return networkAccessor.requestUrl(
                method,
                headerList,
                url,
                paramList,
                requestString)
        }
    }
    /**
     * Runs once per instance. The second argument to addTask differs between the two tasks.
     */
    init {
        // タスクの追加(データ送信)
        taskManager.addTask(sendLogTask, true)
        // タスクの追加(データ削除）
        taskManager.addTask(deleteLogTask, false)

        appVersion = appSettingAccessor.ppmVer
        packageName = context.packageName
        uuid = userDataAccessor.uuid
        appAuthKey = appSettingAccessor.appAuthKey
    }

    /**
     * ログを送信します。
     * @param isRetransmission: Boolean 再送信かどうか
     */

    @ExperimentalUnsignedTypes
    private fun sendLogs(isRetransmission: Boolean) {
        // The outer loop posts batches until a cached fetch returns fewer than 100 rows. Example:
        // with 30 cached rows and isRetransmission false, up to 70 uncached rows are added, the
        // batch is posted and the loop ends. In retransmission mode only cached rows are posted.
        // With 0 cached rows nothing is posted, even in live mode. A null fetch returns without
        // changing the failure flag.
        synchronized(lock) {
            var sendMore: Boolean = true
            while (sendMore) {
                var logs = ArrayList<PP3CLogDBEntity>()
                while (true) {
                    // キャッシュログを取得する
                    val cachedLogs = logDBAccessor.getLogList(true, 100) ?: return

                    logs.addAll(cachedLogs)

                    // キャッシュログの件数が100件以上の場合：そのまま送信する
                    if (logs.size >= 100) {
                        // 100件を超えた場合：同じリストに追加で取得する
                        if (logs.size != 100) {
                            // A list over 100 rows loops back and appends another cached batch to
                            // the same list. A list of exactly 100 is posted, and the outer loop
                            // then runs again.
                            continue
                        }
                    } else {
                        // キャッシュログの件数が100件未満の場合：再送信でなければ、キャッシュ以外のログで不足分を取得する
                        if (logs.size != 0 && isRetransmission == false) {
                            val uncachedLogs = logDBAccessor.getLogList(false,100-logs.size) ?: return
                            logs.addAll(uncachedLogs)
                        }
                        sendMore = false
                    }

                    if(logs.size != 0) {
                        // ログを送信する
                        val response = postLogs(logs, networkAccessor)
                        val resData = response.first
                        // On any reply other than "200", the rows stay in the DB and the flag is
                        // set, so a later resendLogWhenFailed retries them.
                        if (resData != "200") {
                            // レスポンスコードが200以外の場合：SharedPreferencesに再送フラグ(true:未送信のログデータあり)を設定して、終了する。
                            sharePreferenceAccessor.putBoolean("log_send_failure_flg", true)
                            return
                        }

                        // レスポンスコードが200の場合：送信成功したログのIDリストを取得する
                        val ids = ArrayList<Long>()
                        for (logEntity in logs) {
                            ids.add(logEntity.id)
                        }

                        // 送信済みのログを削除する
                        logDBAccessor.deleteLogListByIDList(ids)
                    }
                    break
                }
            }
            // SharedPreferencesに再送フラグ(false:未送信のログなし)を設定して、終了する。
            sharePreferenceAccessor.putBoolean("log_send_failure_flg", false)
        }
    }

    override fun addBeforeLogSendCallback(callBackId :String, beforeLogSendCallback: () -> Boolean) {
        synchronized(beforeLogSendCallbacks) {
            beforeLogSendCallbacks[callBackId] = beforeLogSendCallback
        }
    }

    override fun delBeforeLogSendCallback(callBackId :String) {
        synchronized(beforeLogSendCallbacks) {
            beforeLogSendCallbacks.remove(callBackId)
        }
    }

    /**
     * エラーリトライログを送信します。
     */
    @ExperimentalUnsignedTypes
    override fun resendLogWhenFailed() {
        // 再送フラグを取得
        val flg = sharePreferenceAccessor.getBoolean(
            "log_send_failure_flg", false)
        // 再送フラグが設定されている場合のみ、ログを送信する
        if (flg) {
            // In retransmission mode only cached rows are sent; uncached rows are never used to
            // fill the batch.
            sendLogs(true)
        }
    }


    /**
     * リアルタイムログを送信します。
     */
    @ExperimentalUnsignedTypes
    override fun sendRTLogs() {
        // In live mode a partly filled cached batch is topped up with uncached rows.
        sendLogs(false)
    }

    /**
     * Updates sdkReady from the SDK state and then queues a resend check on the given thread's
     * looper. The check is queued whatever the state, and it only sends if the failure flag is
     * set.
     */
    @ExperimentalUnsignedTypes
    override fun updateState(sdkThread: HandlerThread) {
        when (ppsdkStateAccessor.pPSdkState) {
            PP3CPPSdkState.WORK -> {
                sdkReady = true
            }
            PP3CPPSdkState.LOADING -> {
                // DO NOTHING
            }
            else -> {
                sdkReady = false
            }
        }

        val handler = Handler(sdkThread.looper)
        handler.post {
            resendLogWhenFailed()
        }
    }

    /**
     * A scheduled send that ignores the failure flag. It returns -1 on a null fetch or a failed
     * post and 1 otherwise.
     */
    private class SendLogTask(
        taskId: String,
        private val logDBAccessor: PP3CLogDBAccessorIF,
        private val networkAccessor: PP3CNetworkAccessorIF,
        private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
        private val remoteConfigAccessor: PP3CRemoteConfigAccessorIF
    ): PP3CBaseTask(
        taskId
    ) {
        @ExperimentalUnsignedTypes
        override fun doTask(context: Context): Int {
            if (!sdkReady) {
                return 1
            }
            val nowUTCTime = Date().time
            // A stored value of 0 means nothing has been sent yet, so the interval check is
            // skipped.
            val lastLogSendingTime = sharePreferenceAccessor.getLong("log_send_last_time", 0L)

            // 1.送信可能かを判定する
            if (lastLogSendingTime != 0L) {
                // 現在時刻が前回送信時刻を経過しているか
                if (nowUTCTime > lastLogSendingTime) {
                    // The interval is in seconds and defaults to 86400. Example: last send at L
                    // with interval 86400 means any run before L+86,400,000 ms is skipped. If the
                    // current time is not after L, the check is skipped and the send goes ahead.
                    val interval: Int? = remoteConfigAccessor.getValue(
                        "log.send_log_interval", Int::class.java, 86400)
                    interval?.let {
                        val intervalInMs = it * 1000L
                        // 前回送信時刻 + インターバル > 現在時刻 の場合、送信をスキップする
                        if (lastLogSendingTime + intervalInMs > nowUTCTime) {
                            return 1
                        }
                    }
                }
            }

            synchronized(lock) {
                // ログ送信前のコールバックを呼び出す（戻り値は使用しない）
                for (callback in synchronized(beforeLogSendCallbacks) { beforeLogSendCallbacks.values.toList() }) {
                    callback.invoke()
                }

                var loopFlg = true
                // キャッシュログを取得する段階かどうかのフラグ
                var cacheFlg = true
                // Holds the first "user" row found in a non-empty cached batch. Later batches put
                // this same entity at their head, where it takes one of the 100 slots and is
                // posted again.
                var userEntity: PP3CLogDBEntity? = null
                while (loopFlg) {
                    val tmpCacheLogs = ArrayList<PP3CLogDBEntity>()
                    // 先頭に一件のログデータが存在する場合、追加する
                    userEntity?.let {
                        tmpCacheLogs.add(it)
                    }

                    // Cached rows are sent first, in batches. Once a cached fetch leaves room, the
                    // batch is filled with uncached rows and later passes fetch only uncached
                    // rows.
                    if (cacheFlg) {
                        // キャッシュログを取得する
                        val cacheLogs = logDBAccessor.getLogList(true,100-tmpCacheLogs.size) ?: return -1

                        // 対象抽出(type=user): 最初に見つかった1件を以降の送信の先頭に付ける
                        if (cacheLogs.size > 0 && userEntity == null) {
                            for (tmpEntity in cacheLogs) {
                                if (tmpEntity.logType == "user") {
                                    userEntity = tmpEntity
                                    break
                                }
                            }
                        }

                        tmpCacheLogs.addAll(cacheLogs)

                        // 送信するデータ件数が0件またはデータ件数が100件未満（＝キャッシュログを全件取得できている）の場合：
                        // キャッシュ以外のログを取得する。
                        if (tmpCacheLogs.size == 0 || tmpCacheLogs.size < 100) {
                            val uncachedLogs = logDBAccessor.getLogList(false, 100-tmpCacheLogs.size) ?: return -1
                            tmpCacheLogs.addAll(uncachedLogs)
                            // A batch of exactly 100 keeps the loop going for another batch.
                            // Example: with 250 uncached rows and nothing cached, the batches are
                            // 100, 100 and then 50, after which the loop stops.
                            if (tmpCacheLogs.size != 100) {
                                // データが100件未満の場合（すべてのデータを取得した場合）、ループを終了する。
                                loopFlg = false
                            }
                            cacheFlg = false
                        }
                    } else {
                        val uncachedLogs = logDBAccessor.getLogList(false, 100-tmpCacheLogs.size) ?: return -1
                        tmpCacheLogs.addAll(uncachedLogs)
                        if (tmpCacheLogs.size != 100) {
                            // データが100件未満の場合（すべてのデータを取得した場合）、ループを終了する。
                            loopFlg = false
                        }
                    }

                    if (tmpCacheLogs.size > 0) {
                        // ログデータを送信する
                        val response = postLogs(tmpCacheLogs, networkAccessor)

                        val resData = response.first
                        // Returning here skips saving the send time, so the next run is not held
                        // back by the interval.
                        if (resData != "200") {
                            // 送信失敗の場合
                            return -1
                        }
                        // 送信成功の場合
                        val ids = ArrayList<Long>()
                        // 送信成功したログのIDリストを取得する。
                        for (logEntity in tmpCacheLogs) {
                            ids.add(logEntity.id)
                        }
                        // 送信済みのログを削除する。
                        logDBAccessor.deleteLogListByIDList(ids)
                    }
                }

                // SharedPreferencesにログ送信時刻（現在のUTC時間）を保存する。
                sharePreferenceAccessor.putLong("log_send_last_time", nowUTCTime)

            }

            // 処理を完了する
            return 1
        }
    }

    /**
     * Deletes rows older than the configured lifetime, under the shared lock.
     */
    private class DeleteLogTask(
        taskId: String,
        private val logDBAccessor: PP3CLogDBAccessorIF,
        private val remoteConfigAccessor: PP3CRemoteConfigAccessorIF
    ): PP3CBaseTask(
        taskId
    ) {

        override fun doTask(context: Context): Int {
            if (!sdkReady) {
                return 1
            }
            synchronized(lock) {
                // 現在日時を取得する
                val calendar = Calendar.getInstance()
                calendar.time = Date()

                // The cutoff is formatted in UTC with millisecond precision and passed to
                // deleteLogListBeforeTime as a string.
                val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")

                // ログの有効期限（秒）
                val cacheLogLifetime = remoteConfigAccessor.getValue(
                    "debug.cache_log_lifetime", Int::class.java, 60 * 60 * 24 * 30) ?: 60 * 60 * 24 * 30

                // UTC現在日時 - 有効期限をdatetime型の値にして、この時間より古いログレコードを削除する
                calendar.add(Calendar.SECOND, cacheLogLifetime * -1)
                val exParam = sdf.format(calendar.time)

                // DBアクセスし、ログレコードを削除する
                logDBAccessor.deleteLogListBeforeTime(exParam)
            }

            // 処理を完了する
            return 1
        }
    }
}
