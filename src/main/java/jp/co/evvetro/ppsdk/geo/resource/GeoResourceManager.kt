/*
 * Keeps a local geo resource database in step with the geo objects stored in S3 under a prefix
 * derived from the app's package name. Three entry points lead into the companion's
 * updateGeoResource: a periodic task registered with the task manager, a callback registered with
 * the S3 resource manager, and updateState when the geo state switches on. updateGeoResource holds
 * a shared lock and walks sorted S3 keys and paged DB rows side by side, registering, overwriting
 * or deleting rows. On full success it stores the server update time and runs the registered
 * completion callbacks. The companion's last geo state and callback map are shared by every
 * instance.
 */
package jp.co.evvetro.ppsdk.geo.resource

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.security.MessageDigest
import java.util.Date
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3DataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoResourceManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity

/**
 * ジオコンテキストリソース処理マネージャークラス
 */
internal class GeoResourceManager(private val sdkContext: PP3CSDKContextIF, private val geoContext: PP3GGeoContextIF):PP3GGeoResourceManagerIF {

    /**
     * Periodic task that runs the sync only when geo state is on and the configured interval has
     * passed; doTask returns 1 on every path, including caught exceptions, so success shows only
     * through the stored last-run time.
     */
    private class UpdateGeoResourceTask(taskId:String,
                                private val sdkContext: PP3CSDKContextIF,
                                private val geoContext: PP3GGeoContextIF):PP3CBaseTask(taskId){
        /**
         * タスク処理実行メソッド
         * タスク処理実装
         * @param context アプリケーションコンテキスト
         *
         * @return タスク結果(常に1)
         */
        override fun doTask(context: Context): Int {
            try{
                sdkContext.debugLogGenerator.generateDebugLog(
                    "debug","ジオリソース更新タスク 開始", null)

                // ステータスチェック
                if(!geoContext.geoStateAccessor.geoState){
                    sdkContext.debugLogGenerator.generateDebugLog(
                        "debug","ジオリソース更新タスク 中断(ステータス)", null)
                    return 1;
                }

                // 最新のアップデート実施からのインターバルチェック
                var nowTime = Date().time
                // A stored value of 0 means the task has never finished a sync, so the interval
                // check is skipped; it is also skipped when the clock reads earlier than the
                // stored time.
                var lastUpdateTime = sdkContext.sharePreferenceAccessor.getLong("geo_update_resource_last_time", 0)
                if(0L != lastUpdateTime && nowTime > lastUpdateTime){
                    // インターバルが取得できない場合を考慮して1日をデフォルトとしておく
                    var interval = sdkContext.remoteConfigAccessor.getValue("debug.geo_resource_update_interval", Int::class.java, 86400)?:86400

                    // Used only in the log message below.
                    var past = nowTime-lastUpdateTime

                    // インターバル内なら処理しない
                    if(lastUpdateTime + interval * 1000L > nowTime){
                        sdkContext.debugLogGenerator.generateDebugLog(
                            "debug","ジオリソース更新タスク 中断(インターバル内[${past} < ${interval * 1000L}])", null)
                        return 1;
                    }
                }

                // Can block on the companion lock while a sync from the S3 callback or updateState
                // is running.
                var updateResult = updateGeoResource(sdkContext, geoContext)

                if(updateResult){
                    // Stores nowTime, taken before the sync started. This is only the task's
                    // throttle key, separate from geo_update_last_time inside updateGeoResource.
                    sdkContext.sharePreferenceAccessor.putLong("geo_update_resource_last_time", nowTime)
                }
                sdkContext.debugLogGenerator.generateDebugLog(
                    "debug","ジオリソース更新タスク 終了", null)
                return 1
            }catch (e: Exception){
                return 1
            }
        }

    }

    companion object{

        /**
         * 直前のジオステート
         */
        private var lastGeoState = false

        /**
         * Makes syncs from the task, the S3 callback and the posted handler run one at a time, so
         * the key walk never interleaves with another.
         */
        private val lock = Object()

        /**
         * リソース更新完了コールバック
         */
        private val geoResourceCompleteCallbacks: HashMap<String, ()->Unit> = HashMap()

        /**
         * ジオリソース更新処理
         * S3のジオリソース一覧とローカルDBの一覧を比較して登録・削除を行う
         * @return 処理成功有無
         */
        internal fun updateGeoResource(sdkContext: PP3CSDKContextIF, geoContext: PP3GGeoContextIF): Boolean{
            synchronized(lock){
                sdkContext.debugLogGenerator.generateDebugLog(
                    "debug","ジオリソース更新処理 開始", null)
                // The check below uses inequality, so any change in the server time triggers a
                // full sync, whether the new value is later or earlier.
                val lastUpdateTime = sdkContext.sharePreferenceAccessor.getLong("geo_update_last_time", 0)
                val serverUpdateTime = sdkContext.appSettingAccessor.geoResourceUpdateTime

                //サーバーのリソース時間とSDK保持のリソース時間が異なれば更新
                if (serverUpdateTime != lastUpdateTime) {
                    var s3List = ArrayList<PP3CS3DataEntity>()
                    var localList = ArrayList<PP3GGeoS3FilePathDBEntity>()
                    var continuationToken: String? = null
                    var lastLocalFilePath: String? = null
                    var isContinueToGetS3Entity = true
                    var isContinueToGetLocalEntity = true
                    var isFail = false

                    //SHA256ハッシュ値（os/app_id）
                    val hashStr = "android/" + sdkContext.applicationContext.packageName
                    // The prefix is "ppsdk3-s3/" plus the 64-character lowercase hex SHA-256 of
                    // "android/<package>", then "/geo/".
                    val path =
                        "ppsdk3-s3/" + MessageDigest.getInstance("SHA-256")
                            .digest(hashStr.toByteArray())
                            .joinToString("") { "%02x".format(it) } + "/geo/"
                    // Merge loop that relies on both sources yielding keys in ascending order.
                    // Each work list is refilled only once it is empty: S3 pages follow the
                    // continuation token, and DB pages of up to 1000 rows start after the last
                    // path seen.
                    while (true) {
                        //S3ファイルリスト取得
                        if (s3List.size == 0 && isContinueToGetS3Entity) {
                            var listObjects = sdkContext.s3ResourceAccessor.listObjects(path, continuationToken)
                            if (null != listObjects) {
                                continuationToken = listObjects.nextContinuationToken
                                if (null == continuationToken) {
                                    // A null token marks the last S3 page, but the page just
                                    // returned is still processed.
                                    isContinueToGetS3Entity = false
                                }
                                s3List = listObjects.s3Data
                            } else {
                                isFail = true
                                break
                            }
                        }

                        //ローカルリスト取得
                        if (localList.size == 0 && isContinueToGetLocalEntity) {
                            // A null result is treated as failure, while an empty result ends
                            // local paging.
                            var geoS3FileArray = geoContext.geoDBAccessor.getGeoS3FilePathDataList(lastLocalFilePath, 1000)
                            if(null != geoS3FileArray) {
                                if (geoS3FileArray.size > 0) {
                                    lastLocalFilePath = geoS3FileArray[geoS3FileArray.size - 1].geoS3FilePath
                                    localList = geoS3FileArray
                                } else {
                                    isContinueToGetLocalEntity = false
                                }
                            }else{
                                isFail = true
                                break
                            }
                        }

                        // A null head means that source is used up. Once both heads are null, the
                        // loop ends.
                        val s3FilePath = if (s3List.size > 0) s3List[0].s3Key else null
                        val localFilePath = if (localList.size > 0) localList[0].geoS3FilePath else null

                        //ディレクトリは処理しない
                        if (s3FilePath?.endsWith("/") ?: false) {
                            s3List.removeAt(0)
                            continue
                        }
                        // Keys are compared as Strings. Example: S3 ["a","c"] with local ["b","c"]
                        // registers "a", deletes "b", then compares timestamps for "c".
                        if (s3FilePath == null && localFilePath == null) {
                            //両方がnullの場合はそれぞれの処理の終了判定
                            break
                        } else if (localFilePath == null || (s3FilePath != null && s3FilePath < localFilePath)) {
                            //S3にのみ存在
                            val data: String? = sdkContext.s3ResourceAccessor.getObject(s3FilePath!!)
                            // Every failure branch breaks out with isFail set. Rows already
                            // changed stay changed, and geo_update_last_time is left alone, so the
                            // next call repeats the whole sync.
                            if (null == data) {
                                isFail = true
                                break
                            }
                            // Stores the S3 last-modified value, which the equal-key branch
                            // compares against later.
                            var result = geoContext.geoDBAccessor.registerGeoDBData(data, s3FilePath, s3List[0].fileLastModified)
                            if (result) {
                                s3List.removeAt(0)
                            } else {
                                isFail = true
                                break
                            }
                        } else if (s3FilePath == null || s3FilePath > localFilePath) {
                            //ローカルにのみ存在
                            val result = geoContext.geoDBAccessor.deleteGeoDBDataByGeoS3FilePath(localFilePath)
                            // The key is no longer in S3, so its row is removed.
                            if (result) {
                                localList.removeAt(0)
                            } else {
                                isFail = true
                                break
                            }
                        } else { // s3FilePath = localFiePath
                            // Any difference in either direction causes an overwrite, not just a
                            // newer S3 file.
                            val s3UpdateTime = s3List[0].fileLastModified
                            val localUpdateTime = localList[0].lastUpdateTime

                            //リソース更新時間が一緒であれば更新いらないので次へ
                            if(s3UpdateTime != localUpdateTime){
                                //リソース更新
                                val data: String? = sdkContext.s3ResourceAccessor.getObject(s3FilePath)
                                if (null == data) {
                                    isFail = true
                                    break
                                }

                                //DBへ上書き登録
                                var result = geoContext.geoDBAccessor.registerGeoDBData(data, s3FilePath, s3UpdateTime)

                                if (result) {
                                    localList.removeAt(0)
                                    s3List.removeAt(0)
                                } else {
                                    isFail = true
                                    break
                                }
                            }else
                            {
                                //取得できたリストのワークを削除
                                localList.removeAt(0)
                                s3List.removeAt(0)
                            }
                        }
                    }

                    // Callbacks run only after a complete pass, on the syncing thread and still
                    // holding the lock.
                    if(!isFail){
                        //処理が正常に終了した場合、保持しているジオリソース時間を更新
                        sdkContext.sharePreferenceAccessor.putLong("geo_update_last_time", serverUpdateTime)
                        geoResourceCompleteCallbacks.forEach {
                            it.value()
                        }
                    }
                    sdkContext.debugLogGenerator.generateDebugLog(
                        "debug","ジオリソース更新処理 終了 [失敗フラグ:${isFail}]", null)
                    return !isFail
                } else{ //リソースファイルの更新日時に変化なし

                    sdkContext.debugLogGenerator.generateDebugLog(
                        "debug","ジオリソース更新 中断(更新日付に変化無し、更新不要)", null)
                    // Reports success when nothing changed, so the task still records its last-run
                    // time.
                    return true
                }
            }
        }
    }


    /**
     * リソース更新処理タスク
     */
    private val updateTask = UpdateGeoResourceTask("PP3GGeoResourceManager_UpdateGeoResourceTask",sdkContext, geoContext)

    /**
     * Registers the task and the S3 callback, then stores the current geo state as the baseline.
     * Later updateState calls react only to changes after construction.
     */
    init{
        //タスク登録
        sdkContext.taskManager.addTask(updateTask, true)
        /**
         * ジオリソース取得処理コールバック登録
         * ジオモードになっているかをチェック
         */
        var callback = fun(): Boolean {
            // Returns false when geo state is off or an exception is caught; otherwise it returns
            // the sync result.
            try {
                sdkContext.debugLogGenerator.generateDebugLog(
                    "debug","ジオリソース更新コールバック 開始", null)

                // ステータスチェック
                if(!geoContext.geoStateAccessor.geoState){
                    sdkContext.debugLogGenerator.generateDebugLog(
                        "debug","ジオリソース更新コールバック 中断(ステータス)", null)
                    return false
                }
                var ret: Boolean = updateGeoResource(sdkContext, geoContext)
                sdkContext.debugLogGenerator.generateDebugLog(
                "debug","ジオリソース更新コールバック 終了", null)
                return ret
            }catch(e: Exception){
                return false
            }
        }

        sdkContext.s3ResourceManager.addGeoCallback("UpdateGeoResourceCallback", callback)
        

        //初期取得
        lastGeoState = geoContext.geoStateAccessor.geoState
    }

    /**
     * リソース更新完了時のコールバック登録メソッド
     * リソース更新が実施されている場合にコールバックを実行する
     * 重複した場合は最後の登録したコールバックを実行する
     * @param callBackId コールバックID
     * @param geoResourceCompleteCallback 対応するコールバック
     */
    override fun addGeoResourceCompleteCallback(
        callBackId: String,
        geoResourceCompleteCallback: () -> Unit
    ) {
        // A callback added under an existing id replaces the earlier one.
        geoResourceCompleteCallbacks.put(callBackId, geoResourceCompleteCallback)
    }

    /**
     * ジオ状態変化時の更新メソッド
     * ステータス変更からアクティブへのみ動作させる
     * @param sdkThread SDKスレッド
     */
    override fun updateState(sdkThread: HandlerThread){

        // Reads and replaces the shared baseline, so each call compares against the state seen on
        // the previous call.
        var preWork = lastGeoState
        lastGeoState = geoContext.geoStateAccessor.geoState

        // Only an off-to-on change starts a sync. Example: false then true posts one sync, while
        // true then true does nothing.
        if(!preWork && lastGeoState){
            // Runs the sync on sdkThread's looper rather than the caller's thread. Its result is
            // discarded and exceptions are swallowed.
            Handler(sdkThread.looper).post(Runnable {
                try {
                    updateGeoResource(sdkContext, geoContext)
                }catch(e: Exception){
                    // 例外は無視する
                }
            })
        }
    }
}
