/*
 * Keeps a local notice database in step with a per-app S3 folder of notice JSON files, and
 * refreshes user info when any stored notice has "conditions". Three entry points run the same
 * sync: a periodic task registered with the task manager at construction, a callback registered
 * with the S3 resource manager, and a post to the SDK thread when the shared noticeState turns on.
 * syncNoticeResources merges the S3 listing with DB rows paged by S3 path, importing, re-importing
 * or deleting rows, and reports UPDATED only when both sources were fully consumed. The stored
 * update time is written only after fetchUserInfo succeeds, so a failed fetch means the next sync
 * does not skip. Sync and user-info fetch take one shared lock, and noticeState lives in the
 * companion, so every instance sees the same value.
 */
package jp.co.evvetro.ppsdk.notice.resource

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.security.MessageDigest
import java.util.Date
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CListObjectsV2Output
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3DataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeResourceManagerIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeS3FilePathEntity
import jp.co.evvetro.ppsdk.notice.util.DateUtil
import org.json.JSONObject

/**
 * 通知リソース管理クラス
 *
 * @param sdkContext SDKコンテキスト
 * @param noticeContext 通知SDKコンテキスト
 */
@ExperimentalUnsignedTypes
class NoticeResourceManager(
    private val sdkContext: PP3CSDKContextIF,
    private val noticeContext: PP3NNoticeContextIF
) : PP3NNoticeResourceManagerIF {

    /** 定期的な通知リソース更新の定義情報 */
    private val _updateNoticeResourceTask: UpdateNoticeResourceTask

    /** 通知リソース更新コールバックの定義情報 */
    private val _updateNoticeResourceCallback = this::updateNoticeResourceCallback

    /** 定期的な通知リソース更新の定義クラス */
    private class UpdateNoticeResourceTask(
        taskId: String,
        sdkContext: PP3CSDKContextIF,
        resourceManager: NoticeResourceManager
    ) : PP3CBaseTask(taskId) {

        /** 全体SDKコンテキスト */
        private val _pp3CSDKContext = sdkContext

        /** 通知リソース管理クラス */
        private val _noticeResourceManager = resourceManager

        /**
         * doTaskの非同期に実行コードを記載
         *
         * @param context アプリケーションコンテキスト
         * @return 処理結果
         */
        override fun doTask(context: Context): Int {
            // Any exception ends the run without logging, and the task still returns 1; every exit
            // of doTask returns 1.
            try {
                _pp3CSDKContext.debugLogGenerator.generateDebugLog("debug", "定期通知リソース更新確認開始", null)
                // 現在のSDK動作状態の確認
                if (!noticeState) {
                    _pp3CSDKContext.debugLogGenerator.generateDebugLog("debug", "定期通知リソース更新中断(ステータス)", null)
                    return 1
                }

                // A stored execution time of 0 means no run has been recorded yet, so the interval
                // check is skipped and the sync runs.
                val now = Date().time
                val prevTime = _noticeResourceManager.getNoticeExecutionTime()
                if (prevTime != 0L) {
                    // Remote Config の更新間隔を取得
                    val interval = _pp3CSDKContext.remoteConfigAccessor.getValue("debug.notice_resource_update_interval", Int::class.java, 86400) ?:
                        86400
                    // 前回の実行から現在までの時間が更新時間以内であれば処理終了
                    if (now > prevTime && prevTime + (interval * 1000L) > now) {
                        return 1
                    }
                }

                val updateResult = _noticeResourceManager.syncNoticeResources()
                // Unlike the callback, this path also fetches user info when the sync returns
                // SKIPPED; only UPDATED rewrites the stored update time, but either result records
                // the execution time after a successful fetch.
                if (updateResult != UpdateResult.NOT_UPDATED) {
                    // 通知リソースが更新された場合はユーザー情報も更新
                    val fetchResult = _noticeResourceManager.fetchUserInfo()
                    if (fetchResult) {
                        // ユーザー情報が更新成功した場合更新日時を保存
                        if (updateResult == UpdateResult.UPDATED) {
                            // Storing the app setting's update time makes the next
                            // syncNoticeResources see equal times and return SKIPPED. When the
                            // fetch fails, neither this value nor the execution time is written,
                            // so the next periodic run retries without waiting for the interval.
                            _pp3CSDKContext.sharePreferenceAccessor.putLong(NOTICE_UPDATE_LAST_TIME, _pp3CSDKContext.appSettingAccessor.noticeResourceUpdateTime)
                        }
                        // 最終実行時間の更新
                        _noticeResourceManager.setNoticeExecutionTime(now)
                    }
                }
                _pp3CSDKContext.debugLogGenerator.generateDebugLog("debug", "定期通知リソース更新確認終了", null)
            } catch (e: Exception) {
                // エラー時は処理を中断
            }

            return 1
        }
    }

    /** 通知リソース更新の結果を表すクラス */
    enum class UpdateResult {
        /**
         * 更新なし
         * (通知リソースの更新に失敗)
         */
        NOT_UPDATED,
        /**
         * 更新なし
         * (通知リソース更新日付に変化なし/SDK動作状態が停止中)
         */
        SKIPPED,
        /** 更新あり */
        UPDATED
    }

    /**
     * イニシャライザ処理
     * - PP3CTaskManagerへの定期通知リソース更新処理の定義クラスを追加
     * - PP3CS3ResourceManagerへ通知リソース更新のコールバック処理の追加
     */
    init {
        // The task holds this manager so doTask can call its private sync, fetch and
        // execution-time helpers.
        _updateNoticeResourceTask = UpdateNoticeResourceTask(
            TASK_ID, sdkContext, this)
        sdkContext.taskManager.addTask(_updateNoticeResourceTask, true)
        // The method reference stored in _updateNoticeResourceCallback is registered under
        // CALLBACK_ID.
        sdkContext.s3ResourceManager.addNoticeCallback(
            CALLBACK_ID, _updateNoticeResourceCallback
        )
    }

    /**
     * 条件指定フラグを更新
     *
     * @param pFlg 条件指定フラグ
     */
    private fun setConditionalNoticeFlag(pFlg: Boolean) {
        // apply() writes to disk asynchronously, but the in-memory value is visible at once, so a
        // later isConditionalNoticeFlagSet in the same sync sees the change.
        sdkContext.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(CONDITIONAL_NOTICE_FLG, pFlg).apply()
    }

    /**
     * S3リソースからリソースを取込しDBへ登録
     *
     * @param pS3Data S3DataEntity
     * @return true: 取込成功、false: 取込失敗
     */
    private fun importNoticeEntity(pS3Data: PP3CS3DataEntity): Boolean {
        val s3accessor = sdkContext.s3ResourceAccessor
        // A null object body counts as a failed import, and the caller's merge loop stops.
        val jsonStr = s3accessor.getObject(pS3Data.getS3Key()) ?: return false
        try {
            // Only the first element of the "notices" array is imported; a missing key or an empty
            // array throws JSONException, which the catch turns into false.
            val noticeData = JSONObject(jsonStr).getJSONArray("notices").getJSONObject(0)
            // 条件指定された通知があるかチェック
            if (!isConditionalNoticeFlagSet() && noticeData.has("conditions")) {
                // 条件指定された通知がある場合は条件指定フラグをセット
                setConditionalNoticeFlag(true)
            }
            val noticeDBEntity = PP3NNoticeDBEntity()
            // getInt throws when "id" is missing or not numeric, which also ends in false.
            noticeDBEntity.setNoticeID(noticeData.getInt("id"))
            noticeDBEntity.setNoticeData(noticeData.toString())
            noticeDBEntity.setNoticeS3FilePath(pS3Data.getS3Key())
            noticeDBEntity.setLastUpdateTime(pS3Data.getFileLastModified())
            // 通知DBにデータを登録
            val result = noticeContext.noticeDBAccessor.registerNoticeData(noticeDBEntity)
            // A null or non-positive count from registerNoticeData is treated as a failed import.
            return if (result != null && result > 0) {
                true
            } else {
                false
            }
        } catch (e: Exception){
            return false
        }
    }

    /**
     * 通知リソース更新コールバック処理
     *
     * @return true: 成功、false: 失敗
     */
    private fun updateNoticeResourceCallback(): Boolean {
        try {
            sdkContext.debugLogGenerator.generateDebugLog("debug", "通知リソース更新コールバック 開始", null)
            // 現在のSDK動作状態の確認
            if (!noticeState) {
                sdkContext.debugLogGenerator.generateDebugLog("debug", "通知リソースコールバック中断(ステータス)", null)
                // Returns false when the manager is disabled or an exception occurs; otherwise
                // returns true even if the sync result was NOT_UPDATED or SKIPPED.
                return false
            }
            val updateResult = syncNoticeResources()
            // Only a full UPDATED sync triggers the user-info fetch here; a failed fetch leaves
            // the stored update time unchanged, so the next sync runs again.
            if (updateResult == UpdateResult.UPDATED) {
                // 通知リソースが更新された場合はユーザー情報も更新
                val fetchResult = fetchUserInfo()
                if (fetchResult) {
                    // ユーザー情報が更新成功した場合更新日時を保存
                    sdkContext.sharePreferenceAccessor
                        .putLong(
                            NOTICE_UPDATE_LAST_TIME,
                            sdkContext.appSettingAccessor.noticeResourceUpdateTime)
                }
            }
            sdkContext.debugLogGenerator.generateDebugLog("debug", "通知リソース更新コールバック 終了", null)
            return true
        } catch (e: Exception) {
            return false
        }
    }
    /**
     * ユーザー情報の更新
     *
     * @return true: 成功、false: 失敗
     */
    private fun fetchUserInfo(): Boolean {
        // 条件指定された通知がある場合はユーザー情報を取得
        if (isConditionalNoticeFlagSet()) {
            // Uses the same lock as syncNoticeResources, so a fetch never overlaps a merge; the
            // lock is reentrant, so calling this while holding it does not block.
            synchronized(LOCK_UPDATE_USER_INFO){
                val result = sdkContext.networkAccessor.requestGetUserInfo(
                    PP3CNetworkAccessorIF.userInfoUrl,
                    sdkContext.applicationContext.packageName,
                    sdkContext.appSettingAccessor.appAuthKey
                )
                // The status is compared as the string "200"; any other code, including other 2xx
                // codes, is a failure.
                if (result.first == "200") {
                    val userInfo = result.second
                    // A 200 response with no body counts as success without storing anything.
                    if (userInfo != null) {
                        return noticeContext.noticeUserInfoAccessor.setUserInfo(userInfo)
                    }
                    return true
                } else {
                    sdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザー情報取得API 取得失敗(Code:${result.first}, Data:${result.second})", null)
                    return false
                }
            }
        }
        // With no conditional notices there is nothing to fetch, which counts as success.
        return true
    }

    /**
     * 通知リソース更新処理
     *
     * @return 更新結果
     */
    private fun syncNoticeResources(): UpdateResult {
        synchronized(LOCK_UPDATE_USER_INFO) {
            sdkContext.debugLogGenerator.generateDebugLog("debug", "通知リソース更新開始", null)
            // 現在のSDK動作状態の確認
            if (!noticeState) {
                sdkContext.debugLogGenerator.generateDebugLog("debug", "通知リソース更新中断(ステータス)", null)
                return UpdateResult.SKIPPED
            }
            // 通知リソースの更新日付を確認
            val lastUpdateTime = sdkContext.sharePreferenceAccessor.getLong(NOTICE_UPDATE_LAST_TIME, 0)
            val updateTime = sdkContext.appSettingAccessor.noticeResourceUpdateTime
            if (lastUpdateTime == updateTime) {
                sdkContext.debugLogGenerator.generateDebugLog("debug", "通知リソース更新中断(更新日付に変化無し、更新不要)", null)
                return UpdateResult.SKIPPED
            }
            // 条件指定フラグ初期化
            setConditionalNoticeFlag(false)

            // 全件更新フラグ
            var isAllUpdate = false
            // アプリケーション毎のS3フォルダ名用にSHA256ハッシュ値を算出
            val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
            // The S3 folder is the lowercase hex SHA-256 of "android/<package name>", 64
            // characters, giving the base "ppsdk3-s3/<hash>/notice/".
            val packageName = "android/${sdkContext.applicationContext.packageName}"
            var hashString = digest.digest(packageName.toByteArray()).joinToString("") {
                "%02x".format(it)
            }

            // S3のベースフォルダ
            val basicS3Dir = "$S3_APPRICATION_FOLDER_NAME$hashString/$S3_NOTICE_FOLDER_NAME"
            // S3内の通知リソースのnextContinuationToken
            var s3ReContinuationToken: String? = null

            // DB内の通知リソースのS3パス
            var beforeS3StartFilePath: String? = null
            // DB内のデータ取得フラグ
            var isContinueDBData = true

            // Both lists start null, so the first pass fetches one page of each.
            var s3ResourceListData: PP3CListObjectsV2Output? = null
            var dbResourceListData: ArrayList<PP3NNoticeS3FilePathEntity>? = null

            // S3とDBの両方のデータがなくなるまでループ
            while ((true)) {
                // S3Listが取得可能なときに取得
                if (s3ResourceListData == null || (s3ResourceListData.s3Data.size == 0) && s3ResourceListData.isTruncated) {
                    // A failed listing stops the merge, so the result is NOT_UPDATED.
                    s3ResourceListData = sdkContext.s3ResourceAccessor.listObjects(basicS3Dir, s3ReContinuationToken)
                    if (s3ResourceListData == null) {
                        break
                    }
                    // nextContinuationTokenを設定
                    s3ReContinuationToken = s3ResourceListData.nextContinuationToken
                }

                // DB内のデータが取得可能なときに取得
                if (dbResourceListData == null || dbResourceListData.size == 0 && isContinueDBData) {
                    // DB rows are read in pages of 1000, starting from the last S3 key that was
                    // processed. A short page means no later page is requested.
                    dbResourceListData = noticeContext.noticeDBAccessor.getNoticeS3FilePathDataList(beforeS3StartFilePath, 1000)
                    if (dbResourceListData == null) {
                        break
                    }
                    // 取得件数が1000件未満の場合は以降のDB取得を行わない
                    if (dbResourceListData.size < 1000) {
                        isContinueDBData = false
                    }
                }

                // データが取得できなくなったときは処理を終了
                if (s3ResourceListData.s3Data.size == 0 && !s3ResourceListData.isTruncated && dbResourceListData.size == 0 && !isContinueDBData) {
                    isAllUpdate = true
                    break
                }
                // フォルダの場合はスキップ
                if (s3ResourceListData.s3Data.size > 0 && s3ResourceListData.s3Data[0].getS3Key().endsWith("/")) {
                    s3ResourceListData.s3Data.removeAt(0)
                } else {
                    // 通知ロジック情報の取り込み
                    if (s3ResourceListData.s3Data.size > 0 && s3ResourceListData.s3Data[0].getS3Key().endsWith(S3_APP_FREQUENCY_FILE_NAME)) {
                        val appFreq = noticeContext.appFrequencyAccessor.getAppFrequency()
                        val appFreqTime = if (appFreq != null) noticeContext.appFrequencyAccessor.getAppFrequencyTime() else null
                        val newAppFreqTime = DateUtil.parseUtcEpochMillis(s3ResourceListData.s3Data[0].getFileLastModified())
                        // Downloads when nothing is stored or the stored time differs from the
                        // listing's; a stored value whose time is null is kept as is.
                        if (appFreq == null || (appFreqTime != null && appFreqTime != newAppFreqTime)) {
                            // appfrequencyを取得
                            val appFreqRes = sdkContext.s3ResourceAccessor.getObject(s3ResourceListData.s3Data[0].getS3Key())
                            if (appFreqRes != null) {
                                noticeContext.appFrequencyAccessor.setAppFrequency(appFreqRes, newAppFreqTime)
                            } else {
                                // A failed download stops the merge with NOT_UPDATED.
                                break
                            }
                        }
                        s3ResourceListData.s3Data.removeAt(0)
                    } else
                    // 未取込みのリソースファイルを取り込み
                    if ((dbResourceListData.size == 0) && (s3ResourceListData.s3Data.size > 0) || (s3ResourceListData.s3Data.size > 0 && s3ResourceListData.s3Data[0].getS3Key().compareTo(dbResourceListData[0].getNoticeS3FilePath()) < 0)) {
                        val ret = importNoticeEntity(
                            s3ResourceListData.s3Data[0])
                        if (ret) {
                            beforeS3StartFilePath = s3ResourceListData.s3Data[0].getS3Key()
                            s3ResourceListData.s3Data.removeAt(0)
                        } else {
                            break
                        }
                    } else {
                        // 通知更新種別に基づいて処理
                        if ((s3ResourceListData.s3Data.size == 0) && (dbResourceListData.size > 0) || (s3ResourceListData.s3Data.size > 0) && (s3ResourceListData.s3Data[0].getS3Key().compareTo(dbResourceListData[0].getNoticeS3FilePath()) > 0)) {
                            // 削除の場合
                            val deleteRet = noticeContext.noticeDBAccessor.deleteNoticeDataByNoticeS3FilePath(dbResourceListData[0].getNoticeS3FilePath())
                            if (!deleteRet) {
                                break
                            }
                        } else {
                            // Keys are equal here; a changed last-modified time re-imports the
                            // notice over the existing row.
                            if (
                                DateUtil.parseUtcEpochMillis(s3ResourceListData.s3Data[0].getFileLastModified()) != DateUtil.parseUtcEpochMillis(dbResourceListData[0].getLastUpdateTime())) {
                                // 更新の場合
                                val updateRet = importNoticeEntity(
                                    s3ResourceListData.s3Data[0])
                                if (updateRet) {
                                    beforeS3StartFilePath = s3ResourceListData.s3Data[0].getS3Key()
                                } else {
                                    break
                                }
                            } else if (!isConditionalNoticeFlagSet()) {
                                // 日時が変わっていない場合（変化なし）
                                val noticeID = s3ResourceListData.s3Data[0].getS3Key().removePrefix(basicS3Dir).removeSuffix(".json.gz").toInt()
                                // For an unchanged notice, while the flag is still unset, the
                                // stored row is read to restore it. The ID comes from the key:
                                // "ppsdk3-s3/<hash>/notice/42.json.gz" becomes 42. A non-numeric
                                // name throws out of this method to the caller's catch.
                                val noticeDBEntity = noticeContext.noticeDBAccessor.getNoticeDataByNoticeID(noticeID)
                                if (noticeDBEntity != null) {
                                    val noticeData = JSONObject(noticeDBEntity.getNoticeData())
                                    if (noticeData.has("conditions")) {
                                        // 条件指定された通知がある場合は条件指定フラグをセット
                                        setConditionalNoticeFlag(true)
                                    }
                                } else {
                                    break
                                }
                            }
                            s3ResourceListData.s3Data.removeAt(0)
                        }
                        // Delete and equal-key branches both consume the DB head, and the next DB
                        // page is requested from this path.
                        beforeS3StartFilePath = dbResourceListData[0].getNoticeS3FilePath()
                        dbResourceListData.removeAt(0)
                    }
                }
            }
            sdkContext.debugLogGenerator.generateDebugLog("debug", "通知リソース更新終了", null)
            // Any break yields NOT_UPDATED, but rows already imported or deleted before it stay in
            // the DB.
            return if (isAllUpdate) {
                UpdateResult.UPDATED
            } else {
                UpdateResult.NOT_UPDATED
            }
        }
    }

    /**
     * SDK動作状態が更新される際に呼ばれる
     * 通知リソースの管理機能が動作可能状態になった場合、SDKスレッドで通知リソース更新処理を実行する
     *
     * @param sdkThread SDKスレッド
     */
    override fun updateState(sdkThread: HandlerThread) {
        // Only a change from off to on starts a sync; staying on or turning off does nothing more.
        val preState = noticeState
        noticeState = noticeContext.noticeStateAccessor.getNoticeState()
        if (!preState && noticeState) {
            // With no looper this returns after noticeState has already been set to true, so no
            // sync runs until the state goes off and on again.
            val handler = Handler(sdkThread.looper ?: return)
            // 処理をSDKスレッドで実行
            handler.post {
                syncResourcesOnEnable()
            }
        }
    }

    /**
     * SDK動作状態が動作可能になった際に通知リソースを更新する為の処理
     * SDKスレッドで呼ばれる
     */
    private fun syncResourcesOnEnable() {
        // Stays false unless the sync returns UPDATED and the fetch succeeds, so the update time
        // is saved only then.
        var isUpdatedUserInfo = false
        try {
            // 通知リソース更新
            val updateResult = syncNoticeResources()
            // 通知リソースが更新された場合はユーザー情報も更新
            if (updateResult == UpdateResult.UPDATED) {
                isUpdatedUserInfo = fetchUserInfo()
            }
        } catch (e: Exception) {
            isUpdatedUserInfo = false
        }
        if (isUpdatedUserInfo) {
            sdkContext.sharePreferenceAccessor.putLong(NOTICE_UPDATE_LAST_TIME, sdkContext.appSettingAccessor.noticeResourceUpdateTime)
        }
    }

    /** 定期通知リソース更新の最終実行時間を取得 */
    private fun getNoticeExecutionTime(): Long {
        // Returns 0 when no run has been recorded, which doTask treats as never run.
        val pref = sdkContext.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return pref.getLong(NOTICE_EXECUTION_TIME, 0)
    }

    /** 定期通知リソース更新の最終実行時間を保存 */
    private fun setNoticeExecutionTime(pValue: Long) {
        val pref = sdkContext.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        pref.edit().putLong(NOTICE_EXECUTION_TIME, pValue).apply()
    }

    /** 通知処理状態 */
    private companion object {
        /** 通知リソース管理状態 */
        var noticeState = false
        /** 通知リソース更新・ユーザー情報更新を直列化するロックオブジェクト */
        private val LOCK_UPDATE_USER_INFO = Any()
        /** 定期通知リソース更新タスクのID */
        const val TASK_ID = "PP3NNoticeResourceManager_UpdateNoticeResourceTask"
        /** 通知リソース更新コールバックのID */
        const val CALLBACK_ID = "PP3NNoticeResourceManager_CallBack"
        /** SharedPreferences名 */
        const val PREF_NAME = "jp.evvetro.ppsdk3.pp3n_notice_resource"
        /** 条件指定フラグのキー */
        const val CONDITIONAL_NOTICE_FLG = "conditional_notice_flg"
        /** 定期通知リソース更新の最終実行時間のキー */
        const val NOTICE_EXECUTION_TIME = "notice_execution_time"
        /** 通知リソース最終更新日時のキー */
        const val NOTICE_UPDATE_LAST_TIME = "notice_update_last_time"
        /** S3のアプリケーションフォルダ名 */
        const val S3_APPRICATION_FOLDER_NAME = "ppsdk3-s3/"
        /** S3の通知フォルダ名 */
        const val S3_NOTICE_FOLDER_NAME = "notice/"
        /** S3の通知ロジック情報ファイル名 */
        const val S3_APP_FREQUENCY_FILE_NAME = "appfrequency.json.gz"
    }

    /** 条件指定フラグを取得 */
    private fun isConditionalNoticeFlagSet(): Boolean {
        // Defaults to false when the flag was never written.
        val pref = sdkContext.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return pref.getBoolean(CONDITIONAL_NOTICE_FLG, false)
    }
}
