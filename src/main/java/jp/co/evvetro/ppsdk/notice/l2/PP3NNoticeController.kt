/*
 * Runs the notice library as a process-wide singleton. init builds a NoticeContext of accessors
 * and managers, registers two background tasks (deleting notice events older than two years and
 * refreshing the device token), and starts a dedicated handler thread. FCM callbacks and
 * notification clicks are posted to that thread. Each click is deduplicated by request id,
 * recorded as a click event, offered to the host app through an ordered broadcast, and otherwise
 * opens its URL. updateState forwards the SDK thread to the sub-components and sets or clears the
 * device token when the notice state changes. init must run before the other methods, which
 * otherwise drop their work or throw on a null context.
 */
package jp.co.evvetro.ppsdk.notice.l2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.state.NoticeStateAccessor
import jp.co.evvetro.ppsdk.notice.database.NoticeDbAccessor
import jp.co.evvetro.ppsdk.notice.database.NoticeEventDBAccessor
import jp.co.evvetro.ppsdk.notice.frequency.AppFrequencyAccessor
import jp.co.evvetro.ppsdk.notice.userinfo.UserInfoAccessor
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NAppFrequencyAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NFrequencyControllerIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeLogGeneratorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeResourceManagerIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeStateAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeUserInfoAccessorIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNotificationProcManagerIF
import jp.co.evvetro.ppsdk.notice.library.log.NoticeLogGenerator
import jp.co.evvetro.ppsdk.notice.notification.NotificationProcManager
import jp.co.evvetro.ppsdk.notice.resource.NoticeResourceManager
import jp.co.evvetro.ppsdk.notice.util.DateUtil
import jp.co.evvetro.ppsdk.notice.util.NotificationUtil

/**
 * 【クラス】PP3NNoticeController
 */
@ExperimentalUnsignedTypes
class PP3NNoticeController private constructor() {

    /**
     * The last notice state that updateState saw. Because it starts false, the first true reading
     * counts as a false-to-true change and triggers a device token update.
     */
    private var oldState = false
    /**
     * Created and started in init. Until then it is null, and work handed to the controller thread
     * is silently dropped.
     */
    private var mNoticeControllerThread: HandlerThread? = null
    /**
     * Every block posted here runs one at a time on the controller thread, so clicks, received
     * messages and token refreshes never run concurrently with each other.
     */
    private var mNoticeControllerHandler: Handler? = null

    /** PP3CSDKContextIF */
    var mSdkContext: PP3CSDKContextIF? = null
    /** NoticeContext */
    var mNoticeContext: NoticeContext? = null
    /** 期限切れ通知イベントデータ削除タスク */
    private var mDeleteNoticeEventTask: DeleteNoticeEventTask? = null
    /** デバイストークン更新タスク */
    private var mUpdateDeviceTokenTask: UpdateDeviceTokenTask? = null

    /**
     * syncObj is used only by updateDeviceToken. It is not taken when the singleton is created.
     */
    companion object {
        /**インスタンス */
        private var instance: PP3NNoticeController? = null

        /**syncObj */
        private val syncObj = Any()

        /**
         * シングルトンインスタンス取得
         */
        fun getInstance(): PP3NNoticeController {
            // The instance is created lazily on the first call, and later calls return the same
            // object.
            if (instance == null) {
                instance = PP3NNoticeController()
            }
            return instance!!
        }

        /** 操作スレッド名 */
        private const val NOTICE_CONTROLLER_THREAD_NAME = "PPSDK3N:NoticeController"

        /**通知クリック処理のクリックチェック待機スレッド名 */
        const val NOTICE_CLICK_CHECK_WAIT = "PPSDK3N:NoticeController_ClickCheckWait"
        /** 通知クリック用アクション */
        const val ACTION_NOTICE_CLICK = "jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK"
        /**デバイストークン更新間隔(sec) */
        const val DEVICE_TOKEN_UPDATE_INTERVAL = 24 * 60 * 60 // 24時間間隔で更新
        /**デバイストークン更新日時キー */
        const val DEVICE_TOKEN_UPDATE_TIME_KEY = "device_token_update_time"
    }

    /**
     * 【class】通知クリックチェックレシーバー
     */
    private class ClickCheckReceiver : BroadcastReceiver() {

        /**クリック済みか */
        var clicked: Boolean = false
        /**ラッチ */
        val latch = CountDownLatch(1)

        /**
         * レシーバー実行時コール
         * @param context 実行コンテキスト
         * @param intent 転送Intent
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            // The broadcast is sent with RESULT_FIRST_USER as its initial code. This final
            // receiver runs after the app's receivers, so a result of RESULT_OK means one of them
            // claimed the tap.
            if (resultCode == Activity.RESULT_OK) {
                clicked = true
            }
            // The latch is released whatever the result. Without this, onNotificationClick would
            // wait forever on latch.await().
            latch.countDown()
        }
    }

    /**
     * 【clss】期限切れ通知イベントデータ削除タスク
     */
    private class DeleteNoticeEventTask(
        taskId: String,
        private val sdkContext: PP3CSDKContextIF,
        private val noticeContext: NoticeContext
    ) : PP3CBaseTask(taskId) {

        /**
         * 【オーバライド】タスク実行処理
         * @param context コンテキスト
         * @return 処理結果
         */
        override fun doTask(context: Context) : Int {

            try {
                sdkContext.debugLogGenerator.generateDebugLog("debug", "期限切れ通知イベント削除タスク開始", null)

                //通知ライブラリ状態チェック
                if (!noticeContext.noticeStateAccessor.getNoticeState()) {
                    sdkContext.debugLogGenerator.generateDebugLog("debug", "期限切れ通知イベント削除タスク中断(ステータス)", null)
                    // Returns 0 when the library is disabled. Every other path returns 1,
                    // including one where an exception was swallowed.
                    return 0
                }

                //期限切れ通知イベントデータ削除処理
                val calendar = Calendar.getInstance()
                calendar.time = Date()
                // The cutoff is now minus two years, formatted in UTC with milliseconds. The
                // fixed-width, zero-padded fields make string order match time order, so events
                // stamped earlier than this string are removed.
                calendar.add(Calendar.YEAR, -2) //2年前の日付
                val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                format.timeZone = TimeZone.getTimeZone("UTC")
                val threshold = format.format(calendar.time)
                noticeContext.noticeEventDBAccessor.deleteNoticeEventDataBeforeTime(threshold)

                sdkContext.debugLogGenerator.generateDebugLog("debug", "期限切れ通知イベント削除タスク終了", null)
            } catch (ex: Exception) {
                // エラー時も処理結果を返す
            }

            return 1
        }
    }

    /**
     * 【class】デバイストークン更新タスク
     */
    private class UpdateDeviceTokenTask(
        taskId: String,
        private val sdkContext: PP3CSDKContextIF,
        private val noticeContext: NoticeContext,
        private val noticeController: PP3NNoticeController
    ) : PP3CBaseTask(taskId) {

        /**
         * 【オーバライド】タスク実行処理
         * @param context コンテキスト
         * @return 処理結果
         */
        override fun doTask(context: Context) : Int {

            try {
                sdkContext.debugLogGenerator.generateDebugLog("debug", "デバイストークン更新タスク開始", null)

                //通知ライブラリ状態チェック
                if (!noticeContext.noticeStateAccessor.getNoticeState()) {
                    sdkContext.debugLogGenerator.generateDebugLog("debug", "デバイストークン更新タスク中断(ステータス)", null)
                    return 0
                }

                //デバイストークン更新間隔チェック
                val currentTime = DateUtil.currentUtcMillis()
                // A default of 0 means the token has never been stamped, and the interval check
                // below treats that as due.
                val deviceTokenUpdateTime = sdkContext.sharePreferenceAccessor.getLong(DEVICE_TOKEN_UPDATE_TIME_KEY, 0)
                val diffTime = currentTime - deviceTokenUpdateTime
                // The remote config value is in seconds and is converted to milliseconds. A
                // missing value falls back to 24 hours: 86400 s × 1000 = 86,400,000 ms.
                val interval = (sdkContext.remoteConfigAccessor.getValue("debug.userlog_create_interval", Int::class.java, DEVICE_TOKEN_UPDATE_INTERVAL) ?: DEVICE_TOKEN_UPDATE_INTERVAL).toLong() * 1000L
                // The update is skipped only when there is a stored stamp, the clock has not moved
                // behind it, and less than the interval has passed. For example, stored 1,000,000
                // and now 50,000,000 give a diff of 49,000,000, which is below 86,400,000, so the
                // task stops. A stamp later than the current time lets the update run.
                if ((deviceTokenUpdateTime != 0.toLong()) && (currentTime > deviceTokenUpdateTime) && (diffTime < interval)) {
                    sdkContext.debugLogGenerator.generateDebugLog("debug", "デバイストークン更新タスク中断(インターバル内[${diffTime} < ${DEVICE_TOKEN_UPDATE_INTERVAL}])", null)
                    return 0
                }

                // The time is stamped only when a token was actually obtained, so a failed fetch
                // is retried on the next task run.
                if (noticeController.updateDeviceToken(sdkContext)) {
                    sdkContext.sharePreferenceAccessor.putLong(DEVICE_TOKEN_UPDATE_TIME_KEY, currentTime)
                }

                sdkContext.debugLogGenerator.generateDebugLog("debug", "デバイストークン更新タスク終了", null)
            } catch (ex: Exception) {
                // エラー時も処理結果を返す
            }

            return 1
        }
    }

    /**
     * 【クラス】NoticeContext
     * 通知プロセスで使用するコンテキスト群を保持
     */
    class NoticeContext(sdkContext: PP3CSDKContextIF) : PP3NNoticeContextIF {
        /** 通知状態アクセサ*/
        override val noticeStateAccessor: PP3NNoticeStateAccessorIF

        /** アプリ頻度アクセサ*/
        override val appFrequencyAccessor: PP3NAppFrequencyAccessorIF
        /** 通知DBアクセサ*/
        override val noticeDBAccessor: PP3NNoticeDBAccessorIF
        /** 通知イベントDBアクセサ*/
        override val noticeEventDBAccessor: PP3NNoticeEventDBAccessorIF
        /** ユーザ情報アクセサ*/
        override val noticeUserInfoAccessor: PP3NNoticeUserInfoAccessorIF
        /** 通知ログジェネレータ*/
        override val noticeLogGenerator: PP3NNoticeLogGeneratorIF
        /** 頻度コントローラ*/
        override val frequencyController: PP3NFrequencyControllerIF
        /** 通知プロセスマネージャ*/
        override val notificationProcManager: PP3NNotificationProcManagerIF
        /** 通知リソースマネージャ*/
        override val noticeResourceManager: PP3NNoticeResourceManagerIF

        /**
         * 初期化
         */
        init {

            // The four accessors are assigned first. The four components built after them receive
            // this partly built context and can reach the accessors already set.
            noticeStateAccessor = NoticeStateAccessor(sdkContext)
            appFrequencyAccessor = AppFrequencyAccessor(sdkContext.applicationContext)
            noticeDBAccessor = NoticeDbAccessor(sdkContext.applicationContext)
            noticeEventDBAccessor = NoticeEventDBAccessor(sdkContext.applicationContext)
            noticeUserInfoAccessor = UserInfoAccessor(sdkContext.applicationContext)
            noticeLogGenerator = NoticeLogGenerator(sdkContext, this)
            frequencyController = FrequencyController(sdkContext, this)
            notificationProcManager = NotificationProcManager(sdkContext, this)
            noticeResourceManager = NoticeResourceManager(sdkContext, this)
        }
    }

    /**
     * コンポーネント初期化
     * @param sdkContext PP3CSDKContextIF
     */
    fun init(sdkContext: PP3CSDKContextIF) {

        // SDKコンテキスト取得
        mSdkContext = sdkContext
        // 通知コンテキスト生成
        mNoticeContext = NoticeContext(sdkContext)
        // 期限切れ通知イベント削除タスク生成/追加
        mSdkContext?.let {
            // mSdkContext was assigned just above, so this block always runs. Both tasks share the
            // new NoticeContext, and the token task calls back into this controller.
            mDeleteNoticeEventTask = DeleteNoticeEventTask(
                "PP3NNoticeController_DeleteNoticeEventTask",
                sdkContext,
                mNoticeContext as NoticeContext)
            // デバイストークン更新タスク生成/追加
            mUpdateDeviceTokenTask = UpdateDeviceTokenTask(
                "PP3NNoticeController_UpdateDeviceTokenTask",
                sdkContext,
                mNoticeContext as NoticeContext,
                this)

            mSdkContext!!.taskManager.addTask(mDeleteNoticeEventTask!!, false)
            mSdkContext!!.taskManager.addTask(mUpdateDeviceTokenTask!!, false)
        }
        // 通知コンテキストをSDKコンテキストに設定
        mSdkContext?.let {
            // The context is published on the SDK context so that other SDK components can reach
            // the notice accessors.
            it.noticeContext = mNoticeContext
        }

        // 操作スレッド/ハンドラ生成
        mNoticeControllerThread = HandlerThread(NOTICE_CONTROLLER_THREAD_NAME)
        // The thread must be started before its looper is read for the handler.
        mNoticeControllerThread!!.start()
        mNoticeControllerHandler = Handler(mNoticeControllerThread!!.looper)
    }

    /**
     * NotificationClick処理
     * @param intent NotificationクリックIntent
     */
    fun callNotificationClick(intent: Intent) {
        // Only Android 12 (API 31) and later take this path. On older versions the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // リクエストIDを用いたプロセス重複チェック
            if (mNoticeControllerHandler != null) {
                mNoticeControllerHandler!!.post {
                    // The same string serves as the intent extra name and as the preference key
                    // that stores the last handled request id.
                    val actionId = "jp.evvetro.ppsdk3.android.notice.notification_action_id"
                    val requestId = intent.getStringExtra(actionId)
                    var beforeId: String? = null
                    mSdkContext?.sharePreferenceAccessor?.let {
                        beforeId = it.getString(actionId, "")
                    }
                    // A repeated delivery of the same request id is dropped. For example, with "5"
                    // stored and "5" in the intent, nothing runs. A new id is stored before
                    // handling so that each id is processed once.
                    if (requestId != beforeId) {
                        mSdkContext?.sharePreferenceAccessor?.let {
                            it.putString(actionId, requestId)
                        }
                        // This runs on the controller thread, so the blocking wait inside
                        // onNotificationClick stalls that thread and not the caller.
                        onNotificationClick(intent)
                    }
                }
            }
        }
    }

    /**
     * リモート通知受信(FCM連携コールバック)
     * @param message FCMのメッセージ
     */
    fun onMessageReceived(message: RemoteMessage) {
        mNoticeControllerHandler?.let {
            it.post {
                // Exceptions are swallowed so that a bad message does not end the controller
                // thread.
                try {
                    // A missing context counts as disabled.
                    val noticeState = mNoticeContext?.noticeStateAccessor?.getNoticeState() ?: false

                    if (!noticeState) {
                        return@post // 処理中断
                    }

                    // リモートプッシュ通知処理
                    mNoticeContext?.let {
                        it.notificationProcManager.onRemotePushNotification(message)
                    }
                } catch (ex: Exception) {
                    // エラー時は処理を終了
                }
            }
        }
    }

    /**
     * トークン更新(FCM連携コールバック)
     */
    fun onNewToken() {
        // The state is checked on the caller's thread, but the token fetch is posted to the
        // controller thread.
        val noticeState = mNoticeContext?.noticeStateAccessor?.getNoticeState() ?: false

        if (!noticeState) {
            return // 処理中断
        }
        // トークンをユーザーデータ反映
        if (mSdkContext != null) {
            mNoticeControllerHandler?.let {
                it.post {
                    // Unlike updateDeviceToken, this path neither holds syncObj nor checks for a
                    // null token, so a null token is passed to setDeviceToken as is.
                    val token = NotificationUtil.getFcmToken(mSdkContext!!.applicationContext, mSdkContext!!)
                    mSdkContext!!.userDataManager?.setDeviceToken(token)
                }
            }
        }
    }

    /**
     * Notificationクリック処理
     * @param intent NotificationクリックIntent
     */
    fun onNotificationClick(intent: Intent) {

        // Runs synchronously and blocks until the ordered broadcast has passed through every
        // receiver.
        mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "通知制御 通知クリック処理開始", null)

        // パラメータ取得
        val noticeUrl = intent.getStringExtra("notification_url")
        val triggerKind = intent.getStringExtra("trigger_kind")
        // Absent integer extras become -1, and that value is forwarded unchanged in the broadcast.
        val triggerId = intent.getIntExtra("trigger_id", -1)
        val triggerTagId = intent.getIntExtra("trigger_tag_id", -1)
        val triggerEvent = intent.getStringExtra("trigger_event")

        // 通知イベント生成
        val noticeEventDB = PP3NNoticeEventDBEntity()
        val noticeId = intent.getStringExtra("notification_id")
        noticeId?.let {
            // A non-numeric id makes toInt throw. Nothing here catches it, so the exception
            // reaches whatever thread called this method.
            noticeEventDB.noticeID = noticeId.toInt()
        }
        val title = intent.getStringExtra("notification_title")
        val message = intent.getStringExtra("notification_message")
        // 通知イベント登録
        noticeEventDB.noticeAction = "click"
        // The returned id decides whether a click log is written afterwards.
        val id = mNoticeContext!!.noticeEventDBAccessor.registerNoticeEventData(noticeEventDB)

        // アプリへ通知タップを通知し処理有無を確認
        val receiver = ClickCheckReceiver()
        // The package is set to the host app below, so only that app's receivers get the tap
        // broadcast.
        val messageIntent = Intent("jp.evvetro.ppsdk3.android.notice.message")
        messageIntent.putExtra("messageType", "onNotificationDidTap")
        messageIntent.putExtra("notification_id", noticeId)
        messageIntent.putExtra("notification_title", title)
        messageIntent.putExtra("notification_message", message)
        messageIntent.putExtra("notification_url", noticeUrl)
        messageIntent.putExtra("trigger_kind", triggerKind)
        messageIntent.putExtra("trigger_id", triggerId)
        messageIntent.putExtra("trigger_tag_id", triggerTagId)
        messageIntent.putExtra("trigger_event", triggerEvent)
        mSdkContext?.let {
            messageIntent.`package` = it.applicationContext.packageName
        }

        // クリックチェック待機用スレッド生成
        val threadCheckWait = HandlerThread(NOTICE_CLICK_CHECK_WAIT)
        threadCheckWait.start()
        val handleCheckWait = Handler(threadCheckWait.looper)
        mSdkContext?.let {
            it.applicationContext?.let {
                // Sent in order with this receiver last and RESULT_FIRST_USER as the starting
                // code. An app receiver that sets RESULT_OK takes over handling of the tap.
                it.sendOrderedBroadcast(messageIntent, null, receiver, handleCheckWait, Activity.RESULT_FIRST_USER, null, null)
            }
        }
        // レシーバー処理待機
        receiver.latch.await()
        // 待機スレッド終了
        threadCheckWait.quit()
        // 通知クリックログ作成
        id?.let {
            // The second argument is true when no app receiver claimed the tap.
            mNoticeContext!!.noticeLogGenerator.createNoticeClickLog(intent, !receiver.clicked)
        }

        // アプリ側で処理されなかった場合URLを開く
        if (!receiver.clicked && noticeUrl != null) {
            // Parse or launch failures, such as no activity able to view the URI, are ignored.
            try {
                val location = Uri.parse(noticeUrl)
                val webIntent = Intent(Intent.ACTION_VIEW, location)
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an Activity.
                webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                mSdkContext?.let {
                    it.applicationContext?.let {
                        it.startActivity(webIntent)
                    }
                }
            } catch (ex: Exception) {
                // URLエラー時は処理を継続
            }
        }
        mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "通知制御 通知クリック処理終了", null)
    }

    /**
     * 状態更新
     * @param sdkThread SDKスレッド
     */
    fun updateState(sdkThread: HandlerThread) {
        mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "通知制御 状態更新", null)
        // The SDK thread is forwarded to these four components in a fixed order, before the state
        // is read.
        mNoticeContext?.noticeLogGenerator?.updateState(sdkThread)
        mNoticeContext?.frequencyController?.updateState(sdkThread)
        mNoticeContext?.notificationProcManager?.updateState(sdkThread)
        mNoticeContext?.noticeResourceManager?.updateState(sdkThread)

        val state = mNoticeContext?.noticeStateAccessor?.getNoticeState()
        // A null state returns early and leaves oldState unchanged.
        state ?: return

        // Only a change is acted on. false→true posts a token update, true→false posts clearing
        // the token, and an unchanged state posts nothing.
        if (!oldState && state) {
            // oldStateがfalseなのに、stateがtrueになった場合デバイストークンを更新する
            sdkThread.looper ?: return // 処理中断

            // The token update runs on the SDK thread, not on the controller thread.
            val sdkThreadHandler = Handler(sdkThread.looper)
            sdkThreadHandler.post {

                mSdkContext?.let {
                    updateDeviceToken(it)
                }
            }
        } else if (oldState && !state) {
            // oldState, stateがtrueからfalseに変わった場合、デバイストークンを無効にする
            sdkThread.looper ?: return // 処理中断
            val sdkThreadHandler = Handler(sdkThread.looper)
            sdkThreadHandler.post {
                mSdkContext?.userDataManager?.setDeviceToken(null)
            }
        }
        // Not reached when the looper is null. oldState then keeps its old value, and the same
        // change is seen again on the next call.
        oldState = state
    }

    /**
     * トークンをユーザーデータ反映
     */
    private fun updateDeviceToken(context: PP3CSDKContextIF): Boolean {
        // Serializes token fetches from the update task and from updateState so that they cannot
        // interleave.
        synchronized(syncObj) {
            val token = NotificationUtil.getFcmToken(context.applicationContext, context)
            // Returns false when no token is available, so the update task does not stamp the
            // time.
            token ?: return false
            context.userDataManager?.setDeviceToken(token)
        }
        return true
    }
}
