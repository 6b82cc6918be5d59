/*
 * Builds the single SDK controller and keeps it running. On first construction it moves data left
 * by an earlier SDK out of the way, builds an SdkContext that wires every accessor and manager
 * together, creates the log generators and the user data manager, loads optional add-on libraries
 * by reflection, and then pushes the current operating state to every component. updateSDKState is
 * the central step. Each call starts a new HandlerThread and hands it to the managers and
 * libraries. It recomputes the enabled flags from the stored SDK state and posts a task that
 * imports the saved location and Wi-Fi data once and sends real-time logs when the work state
 * flips. setAppAuthInfo stores the S3 credential and the resource update times from an app-auth
 * JSON response.
 */
package jp.co.evvetro.ppsdk.core.control

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread

import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

import jp.co.evvetro.ppsdk.core.access.AppSettingAccessor
import jp.co.evvetro.ppsdk.core.access.NetworkAccessor
import jp.co.evvetro.ppsdk.core.access.RemoteConfigAccessor
import jp.co.evvetro.ppsdk.core.access.SdkStateAccessor
import jp.co.evvetro.ppsdk.core.access.SharedPreferenceAccessor
import jp.co.evvetro.ppsdk.core.access.UserDataAccessor
import jp.co.evvetro.ppsdk.core.access.UtilAccessor
import jp.co.evvetro.ppsdk.core.aws.s3.S3ResourceAccessor
import jp.co.evvetro.ppsdk.core.aws.s3.S3TokenManager
import jp.co.evvetro.ppsdk.core.database.LocationDbAccessor
import jp.co.evvetro.ppsdk.core.database.LogDbAccessor
import jp.co.evvetro.ppsdk.core.debuglog.DebugLogGenerator
import jp.co.evvetro.ppsdk.core.jobs.taskmanager.PP3CTaskManager
import jp.co.evvetro.ppsdk.core.location.PP3CLocationLogGenerator
import jp.co.evvetro.ppsdk.core.logsender.LogSenderManager
import jp.co.evvetro.ppsdk.core.s3update.S3ResourceManager
import jp.co.evvetro.ppsdk.core.userlog.UserLogGenerator
import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDetectNotificeManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSenderManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3TokenAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUtilAccessorIF

import org.json.JSONArray
import org.json.JSONObject

/**
 * プロファイリングポイントクラウド SDK(Android)のエントリークラス.
 *
 */
internal class PP3CSDKController private constructor(mContext: Context) {

    /**
     * プロファイリングポイントSDKの内部コンテキスト.
     */
    internal class SdkContext(applicationContext: Context) : PP3CSDKContextIF {

        //アクセサ(SDKのコアで使用するもの)
        override var applicationContext: Context
        override val remoteConfigAccessor: PP3CRemoteConfigAccessorIF
        override val userDataAccessor: PP3CUserDataAccessorIF
        override val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF
        override val logDBAccessor: PP3CLogDBAccessorIF
        override val utilAccessor: PP3CUtilAccessorIF
        override val detectNoticeManager: PP3CDetectNotificeManagerIF
        override val locationDBAccessor: PP3CLocationDBAccessorIF
        override val s3TokenAccessor: PP3CS3TokenAccessorIF
        override val s3ResourceAccessor: PP3CS3ResourceAccessorIF
        override val appSettingAccessor: PP3CAppSettingAccessorIF
        override val ppsdkStateAccessor: PP3CPPSdkStateAccessorIF
        override val taskManager: PP3CTaskManagerIF
        override val networkAccessor: PP3CNetworkAccessorIF

        //マネージャー
        override val logSenderManager: PP3CLogSenderManagerIF
        override val s3ResourceManager: PP3CS3ResourceManagerIF
        override val debugLogGenerator: PP3CDebugLogGeneratorIF
        /**
         * Null until the controller's init assigns the UserDataManager it builds. Code that runs
         * inside SdkContext's own init sees null here.
         */
        override var userDataManager: PP3CUserDataManagerIF? = null

        //ユーザーログジェネレータ
        override var userLogGenerator: PP3CUserLogGeneratorIF? = null

        //通知ライブラリのライブラリコンテキスト
        override var noticeContext: PP3CLibraryContextIF? = null

        //ジオライブラリのライブラリコンテキスト
        override var geoContext: PP3CLibraryContextIF? = null

        /**
         * コンストラクタ
         *
         * @param applicationContext アプリケーションコンテキスト
         */
        init {
            //アクセサ(SDKのコアで使用するもの)
            this.applicationContext = applicationContext
            this.remoteConfigAccessor = RemoteConfigAccessor(applicationContext)
            // The assignment order in this init matters. Each constructor receives accessors
            // assigned above it, so moving a line above one of its dependencies no longer
            // compiles.
            this.userDataAccessor = UserDataAccessor(applicationContext)
            // The preference file name resolves to
            // "jp.evvetro.ppsdk3.pp3c_sharepreference". Changing it would orphan the
            // previously stored values.
            this.sharePreferenceAccessor = SharedPreferenceAccessor(applicationContext, "jp.evvetro.ppsdk3" + ".pp3c_sharepreference")
            this.logDBAccessor = LogDbAccessor(applicationContext)
            this.utilAccessor = UtilAccessor()
            this.detectNoticeManager = DetectEventManager()
            this.locationDBAccessor = LocationDbAccessor(applicationContext)
            // The S3 token store, the app settings and the SDK state accessor all persist through
            // the one preference accessor created above, so they share a single preference file.
            this.s3TokenAccessor = S3TokenManager(sharePreferenceAccessor)
            this.appSettingAccessor = AppSettingAccessor(applicationContext, sharePreferenceAccessor)
            this.s3ResourceAccessor = S3ResourceAccessor(applicationContext, s3TokenAccessor, userDataAccessor)
            // The SDK state is derived from three sources: stored preferences, app settings and
            // remote config. Every later pPSdkState read goes through this object.
            this.ppsdkStateAccessor = SdkStateAccessor(sharePreferenceAccessor, appSettingAccessor, remoteConfigAccessor)
            this.taskManager = PP3CTaskManager(applicationContext, ppsdkStateAccessor)
            this.networkAccessor = NetworkAccessor(userDataAccessor)

            //マネージャー
            this.logSenderManager = LogSenderManager(applicationContext, ppsdkStateAccessor, logDBAccessor, sharePreferenceAccessor, taskManager, networkAccessor, userDataAccessor, appSettingAccessor, remoteConfigAccessor)
            this.s3ResourceManager = S3ResourceManager(applicationContext, ppsdkStateAccessor, sharePreferenceAccessor, taskManager, networkAccessor, userDataAccessor, appSettingAccessor, remoteConfigAccessor, s3TokenAccessor, s3ResourceAccessor)
            // DebugLogGenerator receives this context while it is still being built.
            // userLogGenerator is still null at this point, and userDataManager stays null until
            // the controller assigns it.
            this.debugLogGenerator = DebugLogGenerator(this)

            //ユーザーログジェネレータ
            this.userLogGenerator = UserLogGenerator(applicationContext, sharePreferenceAccessor, userDataAccessor, appSettingAccessor, remoteConfigAccessor, ppsdkStateAccessor, taskManager, logDBAccessor, logSenderManager)
        }
    }

    /**
     * Holds the process-wide controller. Construction happens only through getInstance, because
     * the constructor is private.
     */
    companion object {
        /**
         * プロファイリングポイントSDKのコントローラーインスタンス.
         */
        private lateinit var instance: PP3CSDKController

        /**
         * プロファイリングポイントSDKのコントローラスレッド名
         */
        private const val SDK_CONTROLLER_THREAD_NAME = "PPSDK3C:SdkController"

        /**
         * RemoteConfigCallbackのcallbackId名
         */
        private const val REMOTE_CONFIG_CALLBACK_ID = "PPSDK3C:RemoteConfigCallback"

        /**
         * デバッグコントローラークラス名.
         */
        private const val DEBUG_CONTROLLER_CLASS_NAME = "jp.co.evvetro.ppsdk.debug.l2.PP3DDebugController"

        /**
         * 通知管理クラス名.
         */
        private const val NOTICE_CONTROLLER_CLASS_NAME = "jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeLibrary"

        /**
         * ジオライブラリコントローラークラス名.
         */
        private const val GEO_CONTROLLER_CLASS_NAME = "jp.co.evvetro.ppsdk.geo.l2.PP3GGeoLibrary"

        /**
         * ADIDライブラリコントローラークラス名.
         */
        private const val ADID_MANAGER_CLASS_NAME = "jp.co.evvetro.ppsdk.adid.PP3AAdidLibrary"

        /**
         * 現在のインスタンスある場合はそのままを返す。ない場合はインスタンスを作成して返す。
         * @param context コンテキスト
         */
        fun getInstance(context: Context): PP3CSDKController {
            // Only the first call builds the controller. Later calls return that same instance and
            // ignore the context they pass, so the first caller's context is the one every
            // component keeps.
            if (!this::instance.isInitialized) {
                instance = PP3CSDKController(context)
            }
            return instance
        }
    }

    /**
     * プロファイリングポイントSDKの内部コンテキスト.
     */
    lateinit var mSdkContext: SdkContext

    /**
     * プロファイリングポイントSDKのコントローラースレッドの生成インデックス.
     */
    private var threadIndex: Long = 0

    /**
     * ユーザーログ生成クラス
     */
    private lateinit var mUserLogGenerator: UserLogGenerator

    /**
     * Wifiデータ生成クラス
     */
    private lateinit var mWifiLogGenerator: WifiLogGenerator

    /**
     * 位置情報使用クラス
     */
    lateinit var mLocationLogGenerator: PP3CLocationLogGenerator

    /**
     * プロファイルログを操作する管理クラス.
     */
    lateinit var mUserDataManager: UserDataManager

    /**
     * アップデート用クラス
     */
    private lateinit var mVersionUpManager: VersionUpManager

    /**
     * 旧Locationデータ
     */
    private var mOldLocationList: ArrayList<PP3CLocationDBEntity>? = null

    /**
     * 旧Wi-Fiデータ
     */
    private var mOldWiFiDataList: ArrayList<JSONArray>? = null

    /**
     * SDKの動作設定.
     */
    private var mWork: Boolean = false

    /**
     * デバッグ補助ライブラリを参照するインターフェース.
     */
    private var mDebugLibraryIF: PP3CLibraryIF? = null

    /**
     * 通知ライブラリを参照するインターフェース.
     */
    private var mNoticeLibraryIF: PP3CLibraryIF? = null

    /**
     * ジオライブラリを参照するインターフェース.
     */
    private var mGeoLibraryIF: PP3CLibraryIF? = null

    /**
     * ADIDライブラリを参照するインターフェース.
     */
    private var mAdidLibraryIF: PP3CLibraryIF? = null

    /**
     * コンストラクタ
     */
    init {
        //バージョンアップのフラグチェック
        mVersionUpManager = VersionUpManager(mContext)
        // A non-null version string in the legacy "pp_common_data" preferences marks data from an
        // earlier SDK. Only then is migrateLegacyData run.
        val priorSdkPref: SharedPreferences = mVersionUpManager.getPrefs("pp_common_data")
        if (priorSdkPref.getString("jp.evvetro.ppsdkversion", null) != null) {
            mVersionUpManager.migrateLegacyData()
        }
        // Records the current SDK version with apply(), which writes asynchronously. This runs on
        // every construction, whether or not migration happened.
        mVersionUpManager.getPrefs("jp.evvetro.ppsdk.pp3_ver").edit()
            .putString("jp.evvetro.ppsdk3version", "3.1.0").apply()

        //旧SDKから引き継ぐデータを退避する
        mOldLocationList = mVersionUpManager.locationEntities
        // Both lists are held in memory until the first MainThreadProc run registers them into the
        // new databases and then clears them.
        mOldWiFiDataList = mVersionUpManager.buildWifiBatches()

        //内部コンテキスト生成&ログマネージャ生成
        mSdkContext = SdkContext(mContext)
        // setupCallback runs right after the context exists and before any generator is created.
        mSdkContext.debugLogGenerator.setupCallback()

        //ユーザーログ生成クラス.
        mUserLogGenerator = UserLogGenerator(
            mContext,
            mSdkContext.sharePreferenceAccessor,
            mSdkContext.userDataAccessor,
            mSdkContext.appSettingAccessor,
            mSdkContext.remoteConfigAccessor,
            mSdkContext.ppsdkStateAccessor,
            mSdkContext.taskManager,
            mSdkContext.logDBAccessor,
            mSdkContext.logSenderManager
        )

        // Wifiデータ生成クラス
        mWifiLogGenerator = WifiLogGenerator(
            mContext,
            mSdkContext.sharePreferenceAccessor,
            mSdkContext.ppsdkStateAccessor,
            mSdkContext.taskManager,
            mSdkContext.logDBAccessor,
            mSdkContext.remoteConfigAccessor
        )

        //位置の周期ログ生成クラス.
        mLocationLogGenerator = PP3CLocationLogGenerator(
            mContext,
            mSdkContext.appSettingAccessor,
            mSdkContext.sharePreferenceAccessor,
            mSdkContext.ppsdkStateAccessor,
            mSdkContext.remoteConfigAccessor,
            mSdkContext.locationDBAccessor,
            mSdkContext.logDBAccessor,
            mSdkContext.logSenderManager,
            mSdkContext.debugLogGenerator,
            mSdkContext.taskManager
        )

        //コンテキストにプロファイルログ管理クラスをセット.
        val userDataManager = UserDataManager(
            mUserLogGenerator,
            mSdkContext.userDataAccessor,
            mSdkContext.logSenderManager,
            mSdkContext.ppsdkStateAccessor
        )
        mUserDataManager = userDataManager
        // The same instance is stored in the controller field and in the context, so state changes
        // made by updateSDKState are visible to anything that reads it through the context.
        mSdkContext.userDataManager = userDataManager

        //リモート設定のコールバックを登録
        mSdkContext.s3ResourceManager.addRemoteConfigCallback(REMOTE_CONFIG_CALLBACK_ID) { //動作設定値を更新
            // Remote config updates refresh the state synchronously: the callback's thread blocks
            // until the posted work on the controller thread has finished.
            updateSDKState(true)
            true
        }

        //動作設定値をセット
        mWork = getCurrentSDKState()


        //=====================================================================================================================
        //[重要] 各オプションライブラリの参照処理

        //SDKバージョンの読み込み
        val sdkVer = mSdkContext.appSettingAccessor.ppmVer

        //デバッグライブラリ
        mDebugLibraryIF = initLibrary(DEBUG_CONTROLLER_CLASS_NAME)


        //=====================================================================================================================

        //通知ライブラリ
        mNoticeLibraryIF = initLibrary(NOTICE_CONTROLLER_CLASS_NAME)
        // Unlike the debug library, the notice library is kept only when its recorded version
        // equals the SDK version.
        if (mNoticeLibraryIF != null) {
            //ライブラリバージョンの一致を確認する
            val noticeVer = mSdkContext.appSettingAccessor.noticeVer
            "[PP3CSDKController][init]通知ライブラリ存在 noticeVer: $noticeVer, sdkVer:$sdkVer"
            // A mismatch drops the reference after the library's initLibrary has already run. For
            // example, sdkVer "3.1.0" with noticeVer null leaves mNoticeLibraryIF null, so
            // updateState is never forwarded to it.
            if (sdkVer != noticeVer) {
                mNoticeLibraryIF = null
            }
        } else { //管理対象外とする
            // When the class is absent or fails to load, its stored version is cleared, which
            // marks the library as not managed.
            mSdkContext.appSettingAccessor.noticeVer = null
        }

        //ジオライブラリ
        mGeoLibraryIF = initLibrary(GEO_CONTROLLER_CLASS_NAME)
        // Same rule as the notice library: the geo library is kept only when geoVer equals sdkVer.
        if (mGeoLibraryIF != null) {
            //ライブラリバージョンの一致を確認する
            val geoVer = mSdkContext.appSettingAccessor.geoVer
            "[PP3CSDKController][init]ジオライブラリ存在 geoVer: $geoVer, sdkVer:$sdkVer"
            if (sdkVer != geoVer) {
                mGeoLibraryIF = null
            }
        } else { //管理対象外とする
            mSdkContext.appSettingAccessor.geoVer = null
        }

        //ADIDライブラリ
        mAdidLibraryIF = initLibrary(ADID_MANAGER_CLASS_NAME)
        // Same rule again for the ADID library, using adidVer.
        if (mAdidLibraryIF != null) {
            //ライブラリバージョンの一致を確認する
            val adidVer = mSdkContext.appSettingAccessor.adidVer
            "[PP3CSDKController][init]ADIDライブラリ存在 adidVer: $adidVer, sdkVer:$sdkVer"
            if (sdkVer != adidVer) {
                mAdidLibraryIF = null
            }
        } else { //管理対象外とする
            mSdkContext.appSettingAccessor.adidVer = null
        }

        //=====================================================================================================================
        //[重要]オプションライブラリの参照処理ここまで

        //初回に一回呼んでおく
        updateSDKState(false)
    }

    /**
     * 指定したクラスのオブジェクトインスタンスを取得して初期化する.
     *
     * @param libraryClass 指定したクラス
     * @return ライブラリクラス(取得できない場合はnull)
     */
    private fun initLibrary(libraryClass: String): PP3CLibraryIF? {
        return try {
            // objectInstance is null unless the class is a Kotlin object. Casting null to
            // PP3CLibraryIF then throws, and the catch turns it into null. A missing class, an
            // error while loading it (no kotlin-reflect, a failed class initializer), or any
            // exception thrown from the library's own initLibrary, also yields null.
            val configClazz = Class.forName(libraryClass).kotlin
            // Returns the singleton of a Kotlin object declaration. Each add-on class is therefore
            // expected to be declared as an object that implements PP3CLibraryIF.
            val newConfigInstance = configClazz.objectInstance
            val library = newConfigInstance as PP3CLibraryIF
            library.initLibrary(mSdkContext)
            library
        } catch (e: Exception) {
            null
        } catch (e: LinkageError) {
            null
        } catch (e: KotlinReflectionNotSupportedError) {
            null
        }
    }

    /**
     * 動作設定値を取得する.
     *
     * @return 動作設定値
     */
    private fun getCurrentSDKState(): Boolean {
        // The when mirrors the one used for each generator. WORK gives true, LOADING keeps the
        // previous mWork, and every other state gives false. During the controller's init mWork
        // starts false, so LOADING at startup yields false.
        return when (mSdkContext.ppsdkStateAccessor.pPSdkState) {
            PP3CPPSdkState.WORK -> true
            //保留があれば状態を継続し、なければfalse
            PP3CPPSdkState.LOADING -> mWork
            else -> false
        }
    }

    //Location引継ぎ処理
    private fun inheritLocationData() {
        // Called on every MainThreadProc run. Setting the list to null afterwards means the legacy
        // entities are registered only on the first run.
        if (mOldLocationList != null) {
            for (entity in mOldLocationList!!) {
                mSdkContext.locationDBAccessor.registerLocation(entity)
            }
            mOldLocationList = null
        }
    }

    //PPSDK2.0から引き継いだWi-Fiデータをwifiログとして登録する
    private fun inheritWiFiData() {
        // Reads the field into a local so the smart cast to non-null holds through the loop.
        val wifiDataSplitList = mOldWiFiDataList
        if (wifiDataSplitList != null) {
            val wifiLogGenerator = mWifiLogGenerator
            // An empty list registers nothing, but it still reaches the clear below.
            if (wifiDataSplitList.size != 0) {
                "[PP3CWifiLogGenerator][inheritWiFiData] PPSDK2.0から引き継いだwifiログ数: ${wifiDataSplitList.size}"
                // The default of true, together with the elvis below, treats both a missing
                // setting and a null result as "create period logs".
                val periodLogCreateFlag = wifiLogGenerator.remoteConfigAccessor.getValue("log.period_log_create_flag", Boolean::class.java, true)
                if (periodLogCreateFlag ?: true) {
                    // All migrated batches share one timestamp, and each batch receives its own
                    // log_idx from createLogIndex.
                    val currentTimeMillis = System.currentTimeMillis()
                    for (index in 0 until wifiDataSplitList.size) {
                        val wifiData = wifiDataSplitList[index]
                        "[PP3CWifiLogGenerator][inheritWiFiData] PPSDK2.0から引き継いだwifiログのWiFiデータ数: ${wifiData.length()}"
                        val wifiLogs = JSONObject()
                        wifiLogs.put("type", "wifi")
                        wifiLogs.put("time", currentTimeMillis)
                        wifiLogs.put("log_idx", wifiLogGenerator.createLogIndex())
                        wifiLogs.put("wifi", wifiData)
                        //登録できた場合のみWi-Fiデータを反映する
                        if (-1L != wifiLogGenerator.logDBAccessor.registerLog("wifi", wifiLogs.toString(), false)) {
                            // Last Wi-Fi data advances only for batches whose insert returned a
                            // row id other than -1. For example, with three batches where the
                            // second insert fails, updateLastWifiData is called for the first and
                            // third batches only.
                            wifiLogGenerator.updateLastWifiData(wifiData)
                        }
                    }
                }
            }
            // Cleared even when period log creation is disabled, so the migrated Wi-Fi data is
            // then dropped without being registered.
            mOldWiFiDataList = null
        }
    }

    /**
     * プロファイリングポイントSDKの動作情報を確認して更新する.
     *
     * @param syncFlag 完了を同期的に待つ場合: true, 非同期の場合: false
     */
    fun updateSDKState(syncFlag: Boolean) {
        //コントローラのスレッド生成
        threadIndex++
        val sdkControllerThread = HandlerThread("$SDK_CONTROLLER_THREAD_NAME:$threadIndex")
        // threadIndex is incremented before the name is built, so the first call uses suffix ":1"
        // and the second ":2". Every component below receives this fresh thread.
        sdkControllerThread.start()
        // Everything posted through this handler runs on the new thread, in the order it was
        // posted.
        val sdkHandler = Handler(sdkControllerThread.looper)

        "[PP3CSDKController][updateSDKState] sdkControllerThread:$sdkControllerThread"

        //現在の動作状態を各クラスへ反映する.

        //デバッグログ生成クラス
        mSdkContext.debugLogGenerator.updateState(sdkControllerThread)

        //ログ送信管理クラス
        mSdkContext.logSenderManager.updateState(sdkControllerThread)

        //S3リソース管理クラス
        mSdkContext.s3ResourceManager.updateState(sdkControllerThread)

        //プロファイルログ管理クラス
        val userDataManager = mUserDataManager
        val prevDetectState = userDataManager.enabled
        // For example, when the state is LOADING and the manager was already enabled, it stays
        // enabled and keeps its executor. Under STOP or any other state it is disabled.
        val newDetectState = when (userDataManager.ppSdkStateAccessor.pPSdkState) {
            PP3CPPSdkState.WORK -> true
            PP3CPPSdkState.LOADING -> prevDetectState
            else -> false
        }
        userDataManager.enabled = newDetectState
        //スレッド用意（無いばあいのみ）
        if (newDetectState) {
            // An executor is created only when none exists, so repeated WORK updates reuse the
            // same single-thread pool.
            if (userDataManager.executor == null) {
                userDataManager.executor = Executors.newFixedThreadPool(1)
            }
        } else { //スレッドとめる（あったら）
            // Shutting down and then nulling the executor means the next enabled update creates a
            // fresh pool.
            userDataManager.executor?.shutdown()
            userDataManager.executor = null
        }


        //ユーザーログ生成クラス
        val userLogGenerator = mUserLogGenerator
        // Same rule for the user log generator: WORK enables it, LOADING keeps its current flag,
        // and anything else disables it.
        val newState = when (userLogGenerator.ppsdkStateAccessor.pPSdkState) {
            PP3CPPSdkState.WORK -> true
            PP3CPPSdkState.LOADING -> userLogGenerator.enabled
            else -> false
        }
        userLogGenerator.enabled = newState


        // Wifiログ生成処理 設定の反映
        val wifiLogGenerator = mWifiLogGenerator
        // Same rule for the Wi-Fi log generator.
        wifiLogGenerator.enabled = when (wifiLogGenerator.ppsdkStateAccessor.pPSdkState) {
            PP3CPPSdkState.WORK -> true
            PP3CPPSdkState.LOADING -> wifiLogGenerator.enabled
            else -> false
        }

        //位置周期ログ生成クラス
        mLocationLogGenerator.refreshState(sdkControllerThread)

        //デバッグライブラリ
        mDebugLibraryIF?.updateState(sdkControllerThread)

        //通知クライアントライブラリ.
        mNoticeLibraryIF?.updateState(sdkControllerThread)

        //ADIDクライアントライブラリ.
        mAdidLibraryIF?.updateState(sdkControllerThread)

        //ジオライブラリ.
        mGeoLibraryIF?.updateState(sdkControllerThread)

        //SDKタスク管理.
        mSdkContext.taskManager.updateState(sdkControllerThread)

        // Declared locally so that run can reach the controller's private members and fields.
        class MainThreadProc : Runnable {

            // Synchronizing on the controller keeps the runs posted by successive calls, each on
            // its own thread, from overlapping while they import legacy data or update mWork.
            override fun run(): Unit = synchronized(this@PP3CSDKController) {

                //[引継ぎ処理]
                inheritLocationData()
                // Location data is imported before Wi-Fi data. Both steps are no-ops after their
                // first run.
                inheritWiFiData()

                //現在のSDK動作状態を確認.
                val oldWork = mWork
                // Compares the state seen by the previous run with the current one.
                mWork = getCurrentSDKState()

                "[PP3CSDKController][updateSDKState] oldWork:$oldWork, mWork:$mWork"
                // Real-time sending happens only on a transition. A change from WORK to STOP turns
                // mWork from true to false and triggers it, while a second WORK update in a row
                // does not.
                if (oldWork != mWork) { //RT送信
                    mUserLogGenerator.generateUserLog()
                    mSdkContext.logSenderManager.sendRTLogs()
                }
            }
        }

        //SDKスレッドで処理する.
        sdkHandler.post(MainThreadProc())

        // The latch runnable is posted after MainThreadProc on the same looper, so countDown runs
        // only after MainThreadProc has finished. await therefore blocks the caller until the
        // state change and the legacy import are done.
        if (syncFlag) {

            //同期する
            //SDKスレッドでの処理完了を把握するためのラッチ
            val conditionLatch = CountDownLatch(1)
            sdkHandler.post {
                "[PP3CSDKController][updateSDKState][SDKスレッド処理] ブロック解放用の最後のスレッド処理(スレッド: " + Thread
                    .currentThread() + ", ブロックカウント:" + conditionLatch.count + ')'

                //同期処理完了のカウントを下げる.
                conditionLatch.countDown()
            }
            "[PP3CSDKController][updateSDKState]最後のスレッド処理が呼ばれるまでブロック. (スレッド: " + Thread.currentThread() + ", ブロックカウント: " + conditionLatch.count + ')'

            //同期処理
            conditionLatch.await()
        }
    }

    /**
     * アプリ認証結果を設定する.
     *
     * @param appAuthResponse アプリ認証の結果
     */
    fun setAppAuthInfo(appAuthResponse: String) {
        try {
            // Any failure is rethrown as a RuntimeException without its cause. This covers
            // malformed JSON, a missing "credential" or "app_resource_update_time" object, and an
            // exception from updateS3Token.
            val authResponse = JSONObject(appAuthResponse)

            //クレデンシャル情報.
            val authCredential = authResponse.getJSONObject("credential")

            // The token is stored before the update times are read. If the update-time object is
            // missing, the new credential is already saved when the exception is thrown.
            mSdkContext.s3TokenAccessor.updateS3Token(authCredential)

            //各種コンフィグリソースの更新時間を設定.
            val updateTime = authResponse.getJSONObject("app_resource_update_time")
            // optLong returns 0 for a missing or non-numeric key. For example, a response whose
            // update-time object contains only "remoteconfig" sets geo, beacon, wifi and notice
            // times to 0.
            mSdkContext.appSettingAccessor.remoteconfigUpdateTime =
                updateTime.optLong("remoteconfig")

            mSdkContext.appSettingAccessor.geoResourceUpdateTime =
                updateTime.optLong("geo")

            mSdkContext.appSettingAccessor.beaconUpdateTime =
                updateTime.optLong("beacon")

            mSdkContext.appSettingAccessor.wifiUpdateTime =
                updateTime.optLong("wifi")

            // 通知ライブラリ
            mSdkContext.appSettingAccessor.noticeResourceUpdateTime =
                updateTime.optLong("notice")

        } catch (e: Exception) {
            throw RuntimeException("App Auth response error.")
        }
    }
}
