/*
 * Routes geo intents and periodic state updates to the Geo components held in one context. init
 * must run first: it builds the component context, stores it on the SDK context and starts a
 * background handler thread. Until then, onIntentReceive and updateState do nothing, because every
 * use goes through null-safe calls. Location and detect intents are posted to that thread and run
 * one at a time in posting order. Boot and package-replaced actions run on the caller's thread
 * instead.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.Intent
import android.os.Handler
import android.os.HandlerThread

import com.google.android.gms.location.LocationResult

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.database.GeoDatabaseAccessor
import jp.co.evvetro.ppsdk.geo.state.GeoStateAccessor
import jp.co.evvetro.ppsdk.geo.detect.GeoDetectManager
import jp.co.evvetro.ppsdk.geo.log.generator.GeoLogGenerator
import jp.co.evvetro.ppsdk.geo.resource.GeoResourceManager
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDetectManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoLogGeneratorIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoResourceManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateAccessorIF

/**
 * Geoライブラリのジオ処理ロジックの入口。
 * 受信したジオイベントの種類や、呼び出し元コンテキストに応じた各ジオ処理のコントロールを行う
 * @hide
 */
internal class PP3GGeoController private constructor() {

    /**
     * Read by PP3GGeoEventReceiver for debug logging; null until init runs.
     */
    var mSdkContext: PP3CSDKContextIF? = null
    private var mGeoContext: GeoContext? = null
    private var mGeoControllerThread: HandlerThread? = null
    private var mGeoControllerHandler: Handler? = null

    // Companion（SDKのインスタンス保持関連）
    companion object {
        private const val GEO_CONTROLLER_THREAD_NAME = "PPSDK3G:GeoController"
        private var instance: PP3GGeoController? = null

        /**
         * Creates the single instance on the first call and returns that same instance on every
         * later call.
         */
        fun getInstance(): PP3GGeoController {
            if (instance == null) {
                instance = PP3GGeoController()
            }
            return instance!!
        }
    }

    // MARK: - Interface

    fun init(sdkContext: PP3CSDKContextIF) {
        mSdkContext = sdkContext
        mGeoContext = GeoContext(sdkContext)
        // Stores the new context back on the SDK context, so other code holding the SDK context
        // can reach the Geo components.
        mSdkContext!!.geoContext = mGeoContext
        // The handler is created only after start, because the thread's looper exists only once it
        // is running. Intents that arrive before this point are dropped, since the handler is
        // still null.
        mGeoControllerThread = HandlerThread(GEO_CONTROLLER_THREAD_NAME)
        mGeoControllerThread?.let {
            it.start()
            mGeoControllerHandler = Handler(it.looper)
        }
    }

    /**
     * Dispatches by intent action; any other action is ignored.
     */
    fun onIntentReceive(intent: Intent) {
        when(intent.action) {
            "jp.pp.geofence.location.changed" -> {
                mGeoControllerHandler?.post {
                    // Intents without a location result are skipped; otherwise only the last
                    // location of the result is passed on.
                    if (LocationResult.hasResult(intent)) {
                        val locationResult = LocationResult.extractResult(intent)
                        val lastLocation = locationResult.lastLocation
                        mGeoContext?.also { geoContext: GeoContext ->
                            geoContext.geoDetectManager.updateGeo(lastLocation)
                        }
                    }
                }
            }
            "jp.pp.geofence.detect" -> {
                // Posted to the controller thread, so detection runs in order with location
                // updates and off the receiver's thread.
                mGeoControllerHandler?.post {
                    mGeoContext?.also { geoContext: GeoContext ->
                        geoContext.geoDetectManager.detectGeo(intent)
                    }
                }
            }
            // These actions are not posted. They run on the calling thread and pass no location to
            // updateGeo.
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                mGeoContext?.also { geoContext: GeoContext ->
                    geoContext.geoDetectManager.updateGeo(null)
                }
            }
            else -> {}
        }
    }

    /**
     * Writes a debug log, then forwards the SDK thread to the log generator, resource manager and
     * detect manager, in that order.
     */
    fun updateState(sdkThread: HandlerThread) {
        mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "ジオ制御 状態更新", null)

        //各Geoモジュールの状態更新処理をコール
        mGeoContext?.geoLogGenerator?.updateState(sdkThread)
        mGeoContext?.geoResourceManager?.updateState(sdkThread)
        mGeoContext?.geoDetectManager?.updateState(sdkThread)
    }

    // MARK: - Inner Class(GeoController用のコンテキスト生成クラス)

    /** GeoControllerで使用する各コンポーネントをインスタンス化して保持するクラス（ContextIFを実装）
     * @param[sdkContext] SDKContextIF
     */
    internal class GeoContext (sdkContext: PP3CSDKContextIF) : PP3GGeoContextIF {
        // DIして保持する各Geoコンポーネント
        override val geoDBAccessor: PP3GGeoDBAccessorIF =
            GeoDatabaseAccessor(sdkContext.applicationContext)
        override val geoStateAccessor: PP3GGeoStateAccessorIF =
            GeoStateAccessor(sdkContext)
        /**
         * Receives this context while it is still being built. Property initializers run in
         * declaration order, so the two accessors above are already set but the later managers are
         * not yet.
         */
        override val geoLogGenerator: PP3GGeoLogGeneratorIF =
            GeoLogGenerator(sdkContext, this)
        override val geoResourceManager: PP3GGeoResourceManagerIF =
            GeoResourceManager(sdkContext, this)
        override val geoDetectManager: PP3GGeoDetectManagerIF =
            GeoDetectManager(sdkContext, this)
    }
}
