/*
 * Acts as a single facade between the host app and the SDK controller. The app calls init, which
 * also registers the instance for activity lifecycle events, or sharedManager, and then
 * serviceStart. serviceStart authenticates the app on a worker thread, reports the result through
 * a (code, message) callback and, unless the option turns it off, asks for location permissions.
 * Getters and setters read and store user IDs, segments and service flags through the controller's
 * user-data manager and settings accessors, and each step goes to the debug log. Location
 * permissions are asked in two stages: foreground first, then background from
 * onRequestPermissionsResult, which the host must forward.
 */
package jp.co.evvetro.ppsdk.core

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Date
import jp.co.evvetro.ppsdk.core.util.ConnectionHelper
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.control.PP3CSDKController
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.user_information_disclosure.UserInformationDisclosureManager
import jp.co.evvetro.ppsdk.core.user_information_disclosure.model.DisclosureModel

/**
 * アプリのActivityと利用者データをSDK内部で利用するクラス
 *
 * @param context アプリケーションコンテキスト
 *
 */
class PPSDKManager : Application.ActivityLifecycleCallbacks {

    /** コンテキスト */
    private var mContext: Context

    /** SDKコントローラ */
    private var mSdkController: PP3CSDKController

    /**
     * Holds the thread started by the latest serviceStart. A new serviceStart or serviceStop
     * interrupts it, and serviceStop also sets it back to null.
     */
    private var mAppAuthThread: Thread? = null

    /**
     * Private, so instances come only from init or sharedManager in the companion, which keeps the
     * latest one in instance.
     */
    private constructor(context: Context) {
        mContext = context
        mSdkController = PP3CSDKController.getInstance(context)
    }

    /**
     * Appends ACCESS_BACKGROUND_LOCATION to permitList when it may be asked for in the same dialog
     * as the entries already there. The list is changed in place, so the caller sees the result.
     * Any exception, including one from getApplicationInfo, is swallowed and leaves the list as it
     * was.
     */
    private fun addRequestBackLocationPermission(permitList: ArrayList<String>) {
        try {
            // Background location is a separate permission only from API 29 (Q), so earlier
            // releases add nothing.
            if (Build.VERSION_CODES.Q > android.os.Build.VERSION.SDK_INT) {
                return
            }
            // info is needed only for its targetSdkVersion, which the API 30+ check below uses.
            val info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0)
            if (Build.VERSION_CODES.R <= android.os.Build.VERSION.SDK_INT) {
                val fineLocationState =
                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                val coarseLocationState =
                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                // Only apps targeting API 30 or higher are held back by the next check. An app
                // targeting 29 on an API 30 device goes on to the later checks.
                val versionCheck = Build.VERSION_CODES.R <= info.targetSdkVersion
                // With both foreground location permissions denied, background is not requested at
                // all here.
                if (fineLocationState == PackageManager.PERMISSION_DENIED &&
                    coarseLocationState == PackageManager.PERMISSION_DENIED &&
                    versionCheck == true) {
                    return
                }
            }
            // On API 30+, background location is never added to a request that already asks for
            // foreground location. It is asked for afterwards, from onRequestPermissionsResult,
            // once fine or coarse is granted.
            if (Build.VERSION_CODES.R <= android.os.Build.VERSION.SDK_INT) {
                // Example: on API 31 with fine denied but coarse granted, the caller passes [FINE,
                // COARSE], so this returns and background waits for the result callback.
                if (permitList.size != 0) {
                    return
                }
            }
            val permitState = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            // A background permission that is already granted needs no request.
            if (permitState == PackageManager.PERMISSION_GRANTED) {
                return
            }
            // On API 29 background is requested together with anything already in the list; on
            // API 30+ only when nothing else is asked for.
            permitList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } catch (e: Exception) {
            // バックグラウンド権限リクエストエラー
        }
    }

    /**
     * Returns true only when checkStr is made of ASCII letters and digits and is at most length
     * characters long. An empty string passes both tests because the pattern uses *. Example with
     * length 9: "abc123" is true, "abc-1" is false because of the hyphen, and "abcdefghij" is
     * false at 10 characters.
     */
    private fun validationCheck(checkStr: String, length: Int): Boolean {
        val regex = Regex("^[0-9A-Za-z]*$")
        if (!regex.matches(checkStr)) {
            return false
        }
        if (checkStr.length > length) {
            return false
        }
        return true
    }

    /**
     * ユーザーに任意で設定するセグメント情報をクリアする.<br>
     * 設定したセグメント情報は全て削除される.
     *
     */
    @Throws(IOException::class)
    fun clearUserSegment() {
        // Logs first, then removes every segment in one call, whatever keys setUserSegmentWithKey
        // stored.
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザセグメントクリア", null)
        mSdkController.mUserDataManager.clearUserSegmentAll()
    }

    /**
     * 端末固有のデバイストークンを取得する.<br>
     * 取得できなかった場合はnilが返る.
     *
     * @return デバイストークン
     */
    fun getDeviceToken(): String? {
        // Each getter here reads the value, writes it into the debug log text and returns it
        // unchanged, so null passes straight through.
        val deviceToken = mSdkController.mUserDataManager.getDeviceToken()
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "デバイストークン取得 deviceToken:$deviceToken", null)
        return deviceToken
    }

    /**
     * ジオサービスが起動中かを取得する.
     *
     * @return true：起動中/false：停止中
     */
    fun getGeoServiceFlag(): Boolean {
        // Reads the same appSettingAccessor field that setGeoServiceFlag writes.
        val geoStart = mSdkController.mSdkContext.appSettingAccessor.geoStart
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "ジオサービス起動取得 isGeoStart:$geoStart", null)
        return geoStart
    }

    /**
     * ログ連携IDを取得する.<br>
     * 取得できなかった場合はnilが返る.
     *
     * @return ログ連携ID
     */
    fun getLogLinkId(): String? {
        val logLinkId = mSdkController.mUserDataManager.getLogLinkId()
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "ログ連携ID取得 logLinkId:$logLinkId", null)
        return logLinkId
    }

    /**
     * 通知サービスが起動中かを取得する.
     *
     * @return true：起動中/false：停止中
     */
    fun getNoticeServiceFlag(): Boolean {
        // Reads the same appSettingAccessor field that setNoticeServiceFlag writes.
        val noticeStart = mSdkController.mSdkContext.appSettingAccessor.noticeStart
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "通知サービス起動取得 isNoticeStart:$noticeStart", null)
        return noticeStart
    }

    /**
     * 取得したデバイス固有IDを取得する.
     *
     * @return デバイス固有ID
     */
    fun getPPUUID(): String? {
        // Unlike the other IDs, uuid comes from userDataAccessor, not from mUserDataManager.
        val uuid = mSdkController.mSdkContext.userDataAccessor.uuid
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "UUID取得 uuid:$uuid", null)
        return uuid
    }

    /**
     * ユーザーに任意で設定する配信会員IDを取得する.<br>
     * 取得できなかった場合はnilが返る.
     *
     * @return 配信会員ID
     */
    fun getPushMemberId(): String? {
        val pushMemberId = mSdkController.mUserDataManager.getPushMemberId()
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "配信会員ID取得 pushMemberId:$pushMemberId", null)
        return pushMemberId
    }

    /**
     * PPSDKのサービスが起動中かを取得する.
     *
     * @return true:起動中/false:停止中
     */
    fun getServiceFlag(): Boolean {
        // serviceStart sets this true only after a successful authentication; serviceStop sets it
        // false.
        val ppsdkStart = mSdkController.mSdkContext.appSettingAccessor.ppsdkStart
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "PPSDKサービス起動取得 ppsdkStart:$ppsdkStart", null)
        return ppsdkStart
    }

    /**
     * ユーザーに任意で設定したセグメント情報(ハッシュ)を取得する.<br>
     * 取得できなかった場合はnilが返る.
     *
     * @return セグメント情報(ハッシュ)
     */
    fun getUserSegmentHash(): HashMap<String, String>? {
        // The map is returned exactly as the manager gives it, and null is passed on.
        val userSegmentAll = mSdkController.mUserDataManager.getUserSegmentAll()
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "ユーザーデータハッシュ取得 UserSegmentHash:$userSegmentAll", null)
        return userSegmentAll
    }

    /**
     * ユーザーに任意で設定したセグメント情報を取得する.<br>
     * 取得できなかった場合はnilが返る.
     *
     * @param key キー
     * @return セグメント
     */
    fun getUserSegmentWithKey(key: String): String? {
        // The key is not validated here, unlike in setUserSegmentWithKey.
        val userSegment = mSdkController.mUserDataManager.getUserSegment(key)
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "ユーザセグメント指定キー取得 key:$key, segment:$userSegment", null)
        return userSegment
    }

    /**
     * onActivityCreated. (ActivityLifecycleCallbacks)<br>
     *
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    /**
     * onActivityDestroyed. (ActivityLifecycleCallbacks)<br>
     *
     */
    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * onActivityPaused. (ActivityLifecycleCallbacks)<br>
     *
     */
    override fun onActivityPaused(activity: Activity) {
    }

    /**
     * onActivityResumed. (ActivityLifecycleCallbacks)<br>
     *
     */
    override fun onActivityResumed(activity: Activity) {
    }

    /**
     * onActivitySaveInstanceState. (ActivityLifecycleCallbacks)<br>
     *
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    /**
     * onActivityStarted. (ActivityLifecycleCallbacks)<br>
     *
     */
    override fun onActivityStarted(activity: Activity) {
        // The only lifecycle event this class acts on. It fires for every Activity in the app, but
        // only when the instance was registered by init.
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "フォアグラウンドイベント(onActivityStarted) activity:${activity.javaClass.name}", null)
        // 起動中のActivity更新に伴い、SDKステータス更新
        mSdkController.updateSDKState(false)
    }

    /**
     * onActivityStopped. (ActivityLifecycleCallbacks)<br>
     *
     */
    override fun onActivityStopped(activity: Activity) {
    }

    /**
     * 許可状態確認通知.<br>
     *
     * @param activity 現在起動中のActivity
     * @param requestCode リクエストコード
     * @param permissions Permission名の配列
     * @param grantResults 許可状態を表す値の配列
     */
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray)
    {
        // The host must forward its own permission results here. requestCode is checked only at
        // the end, so results for other codes, and the background follow-up's own result, all
        // refresh the SDK state in the else branch.
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "権限結果処理 開始", null)
        // The arrays are copied into lists so the log line shows their contents.
        val permit = arrayListOf<String>()
        for(perm in permissions) {
            permit.add(perm)
        }
        val grant = arrayListOf<Int>()
        for(result in grantResults) {
            grant.add(result)
        }
        mSdkController.mSdkContext.debugLogGenerator
            .generateDebugLog("debug", "権限ダイアログ結果(requestCode:$requestCode, permissions:$permit, grantResult:$grant})", null)
        // バックグラウンド権限が未許可で、フォアグラウンドの位置情報権限が許可された場合のみバックグラウンド権限をリクエストする
        var requestBackRet = false
        // When background location is already granted, no follow-up is needed, whatever was just
        // granted.
        val backgroundLocationState = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        if (PackageManager.PERMISSION_GRANTED == backgroundLocationState) {
            requestBackRet = false
        } else if ((1 > permissions.size) || (2 < permissions.size)) {
            // Results with no entries or more than two are ignored. The [FINE, COARSE] request
            // passes this check. An API 29 request of [FINE, COARSE, BACKGROUND] has three entries
            // and gets no follow-up.
            requestBackRet = false
        } else if (permissions.size > 0) {
            // grantResults is indexed in step with permissions, and the first granted fine or
            // coarse entry decides. Example: [FINE, COARSE] with [DENIED, GRANTED] sets
            // requestBackRet at index 1.
            for (i in permissions.indices) {
                if (Manifest.permission.ACCESS_FINE_LOCATION == permissions[i]) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        requestBackRet = true
                        break
                    }
                } else if (Manifest.permission.ACCESS_COARSE_LOCATION == permissions[i]) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        requestBackRet = true
                        break
                    }
                }
            }
        }
        // All three must hold: the result is from the foreground request, fine or coarse is
        // granted while background is not, and the device runs API 29 or higher. The follow-up
        // uses its own request code, so its result later goes to the else branch.
        if (PERMISSION_FOREGROUND_LOCATION_REQUEST_CODE == requestCode && true == requestBackRet && Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            // バックグラウンドリクエスト
            val permit = arrayListOf<String>()
            permit.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            mSdkController.mSdkContext.debugLogGenerator
                .generateDebugLog("debug", "位置情報権限ダイアログ表示(リクエスト権限:$permit)", null)
            // The SDK state is not updated on this path. It is updated when the background result
            // comes back through this method.
            ActivityCompat.requestPermissions(activity, permit.toTypedArray(), PERMISSION_BACKGROUND_LOCATION_REQUEST_CODE)
        } else {
            // ダイアログ表示終了ステート更新
            mSdkController.updateSDKState(false)
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "権限結果処理 終了", null)
        }
    }

    /**
     * 位置情報権限が未設定であれば権限リクエストの表示を行う.
     *<br><br>
     * @param activity アダプタ登録しているActivity
     */
    fun requestPermissionsIfNeeded(activity: Activity) {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "位置情報権限ダイアログ表示処理 開始", null)
        // Runtime permissions exist only from API 23 (M). Older devices request nothing and leave
        // the SDK state unchanged.
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            try {
                val needRequestPermit = arrayListOf<String>()
                val permitState =
                    ContextCompat.checkSelfPermission(
                        mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                // Only fine's state is checked. If fine is granted, neither permission is added.
                // If fine is denied, both are added, even when coarse is already granted.
                if (permitState == PackageManager.PERMISSION_DENIED) {
                    needRequestPermit.add(Manifest.permission.ACCESS_FINE_LOCATION)
                    needRequestPermit.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                }

                // 取得済みのPermissionRequestListにバックグラウンド権限を追加
                addRequestBackLocationPermission(needRequestPermit)

                // A non-empty list opens one system dialog under the foreground request code. The
                // return skips both the state update and the closing log line, and the state is
                // updated later from onRequestPermissionsResult.
                if (needRequestPermit.size > 0) {
                    mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "位置情報権限ダイアログ表示(リクエスト権限:$needRequestPermit)", null)
                    ActivityCompat.requestPermissions(activity, needRequestPermit.toTypedArray(), PERMISSION_FOREGROUND_LOCATION_REQUEST_CODE) // 許可状況確認予約(フォアグラウンド)
                    return
                } else {
                    // SDKのStateをダイアログ表示中から終了に遷移
                    mSdkController.updateSDKState(false)
                }
            } catch (e: Exception) {
                // 権限リクエストエラー
            }
        }
        // Reached when the API level is below M, when nothing needed asking, or after a swallowed
        // exception.
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "位置情報権限ダイアログ表示処理 終了", null)
    }

    /**
     * PPSDK内部ロジックの起動
     *
     * @param activity 現在のActivity
     * @param callback コールバック関数
     */
    fun serviceStart(
        activity: Activity,
        option: HashMap<String, String>,
        callback: (resultCode: String, resultMessage: String)->Unit
    ) {
        // 認証処理をサブスレッドで実行
        mAppAuthThread?.interrupt()
        // The callback and requestPermissionsIfNeeded both run on this worker thread, not on the
        // caller's thread.
        val thread = Thread {
            try {
                mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "PPSDK起動 開始", null)
                // With no network, no request is sent and the callback gets network error 1002.
                if (!ConnectionHelper.isNetworkAvailable(mContext)) {
                    callback(SDK_START_CALLBACK_NETWORK_ERROR_CODE, SDK_START_CALLBACK_NETWORK_ERROR_MESSAGE)
                    return@Thread
                }
                val sdkContext = mSdkController.mSdkContext
                val networkAccessor = sdkContext.networkAccessor
                mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "アプリ認証API 実行前", null)
                // Sends the package name and appAuthKey. response.first is compared as a
                // status-code string, and response.second is the body, which may be null.
                val response = networkAccessor.requestAppAuth(PP3CNetworkAccessorIF.appAuthUrl, mContext.getPackageName(), sdkContext.appSettingAccessor.appAuthKey)
                when (response.first) {
                    "200" -> {
                        // 処理成功
                        sdkContext.sharePreferenceAccessor.putLong("app_auth_other_component_time", Date().time)
                        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "アプリ認証API 実行後 認証成功", null)
                        // The success time is stored before the body is applied. A null body skips
                        // setAppAuthInfo but still counts as success. If setAppAuthInfo throws,
                        // the callback gets auth error 1003 and ppsdkStart keeps its old value.
                        response.second?.let { data ->
                            try {
                                mSdkController.setAppAuthInfo(data)
                            } catch (e: Exception) {
                                // 設定処理エラー
                                mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)
                                callback(SDK_START_CALLBACK_AUTH_ERROR_CODE, SDK_START_CALLBACK_AUTH_ERROR_MESSAGE)
                                return@Thread
                            }
                        }
                        // ppsdkStart is set only on this path and before the success callback, so
                        // getServiceFlag returns true inside the callback. The permission request
                        // comes after the callback.
                        sdkContext.appSettingAccessor.ppsdkStart = true
                        callback(SDK_START_CALLBACK_SUCCESS_CODE, SDK_START_CALLBACK_SUCCESS_MESSAGE)
                        // The option defaults to true when the key is absent. A value that is
                        // present is parsed with String.toBoolean, so only "true" in any letter
                        // case enables the request. "yes" or "1" disable it.
                        val isRequestLocationPermit = if (option.containsKey(SDK_START_OPTION_REQUEST_LOCATION_PERMIT)) { option[SDK_START_OPTION_REQUEST_LOCATION_PERMIT]!!.toBoolean() } else { true }
                        if (isRequestLocationPermit) {
                            // 位置情報権限リクエスト
                            requestPermissionsIfNeeded(activity)
                        } else {
                            // SDKのStateをダイアログ表示中から終了に遷移
                            mSdkController.updateSDKState(false)
                        }
                    }
                    "400",
                    "401" -> {
                        // 処理失敗（400 不正なリクエスト / 401 認証に失敗）
                        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "アプリ認証API 実行後 認証失敗(Code:${response.first}, Data:${response.second})", null)
                        // 400 and 401 map to auth error 1003. Any other status, such as 500, maps
                        // to network error 1002 below.
                        callback(SDK_START_CALLBACK_AUTH_ERROR_CODE, SDK_START_CALLBACK_AUTH_ERROR_MESSAGE)
                        return@Thread
                    }
                    else -> {
                        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "アプリ認証API 実行後 認証失敗(Code:${response.first}, Data:${response.second})", null)
                        callback(SDK_START_CALLBACK_NETWORK_ERROR_CODE, SDK_START_CALLBACK_NETWORK_ERROR_MESSAGE)
                        return@Thread
                    }
                }
            } catch (e: Exception) {
                // An exception thrown before a callback is reported to the callback as a network
                // error.
                mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)
                try {
                    // The success callback and the permission request sit inside the same try. An
                    // exception from either also lands here, so the callback can be called again
                    // with 1002 after it has already received 0. An exception thrown by this
                    // second call is only logged.
                    callback(SDK_START_CALLBACK_NETWORK_ERROR_CODE, SDK_START_CALLBACK_NETWORK_ERROR_MESSAGE)
                    Thread.currentThread().interrupt()
                } catch (e: Exception) {
                    mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)
                }
            } finally {
                // Runs on every path, including the early returns inside the when.
                mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "PPSDK起動 終了", null)
            }
        }
        // The reference is stored before start, so a serviceStop right after serviceStart finds
        // this thread.
        mAppAuthThread = thread
        thread.start()
    }

    /**
     * PPSDK内部ロジックの停止
     *
     */
    fun serviceStop() {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "PPSDK停止 開始", null)
        // The thread reference is cleared and ppsdkStart is set false before the state refresh, so
        // updateSDKState sees the stopped flag.
        mAppAuthThread?.interrupt()
        mAppAuthThread = null
        mSdkController.mSdkContext.appSettingAccessor.ppsdkStart = false
        // SDKのStateを停止に遷移
        mSdkController.updateSDKState(false)
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "PPSDK停止 終了", null)
    }

    /**
     * ジオサービスの起動ステートを設定する
     *
     * @param isGeoStart ジオのサービス起動ステート
     */
    fun setGeoServiceFlag(isGeoStart: Boolean) {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ジオサービス起動設定 isGeoStart:$isGeoStart", null)
        // The flag is stored before updateSDKState runs, so the refresh sees the new value.
        // setNoticeServiceFlag works the same way.
        mSdkController.mSdkContext.appSettingAccessor.geoStart = isGeoStart
        // SDKのStateを更新
        mSdkController.updateSDKState(false)
    }

    /**
     * ログ連携IDを設定する.<br>
     * 文字数は160字まで.
     *
     * @param logLinkId ログ連携ID
     * @return true:成功/false:失敗
     */
    fun setLogLinkId(logLinkId: String?): Boolean {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ログ連携ID設定 設定前 oldValue:${mSdkController.mUserDataManager.getLogLinkId()}", null)
        // 文字数は160字までをバリデーションチェック
        if (logLinkId != null) {
            // Only length is checked, so any characters are allowed, unlike setPushMemberId. 160
            // characters are stored, and 161 return false without storing. null skips the check
            // and is stored as null.
            if (logLinkId.length > LOG_LINK_ID_MAX_LENGTH) {
                return false
            }
        }
        mSdkController.mUserDataManager.setLogLinkId(logLinkId)
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ログ連携ID設定 設定後 newValue:${mSdkController.mUserDataManager.getLogLinkId()}", null)
        return true
    }

    /**
     * 通知サービスの起動ステートを設定する
     *
     * @param isNoticeStart 通知のサービス起動ステート
     */
    fun setNoticeServiceFlag(isNoticeStart: Boolean) {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "通知サービス起動設定 isNoticeStart:$isNoticeStart", null)
        mSdkController.mSdkContext.appSettingAccessor.noticeStart = isNoticeStart
        // SDKのStateを更新
        mSdkController.updateSDKState(false)
    }

    /**
     * ユーザーに任意で設定する配信会員IDを設定する.<br>
     * 文字数は128字まで.<br>
     * 文字列が無効な場合はfalseを返す.
     *
     * @param pushMemberId 配信会員ID
     * @return true:成功/false:失敗
     */
    fun setPushMemberId(pushMemberId: String?): Boolean {
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "配信会員ID設定 設定前 oldValue:${mSdkController.mUserDataManager.getPushMemberId()}", null)
        // 文字数は128字までを英数字のみバリデーションチェック
        if (pushMemberId != null) {
            // A non-null ID must be ASCII letters and digits and at most 128 characters, and an
            // empty string passes. A failure returns false and keeps the old value.
            if (!validationCheck(pushMemberId, PUSH_MEMBER_ID_MAX_LENGTH)) {
                return false
            }
        }
        mSdkController.mUserDataManager.setPushMemberId(pushMemberId)
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "配信会員ID設定 設定後 newValue:${mSdkController.mUserDataManager.getPushMemberId()}", null)
        return true
    }

    /**
     * ユーザーに任意で設定するセグメント情報を設定する.<br>
     * セグメントの文字数はキー、値ともに最大9文字.
     *   - 文字列が無効な場合はfalseを返す.
     *   - 値(value)にnullが設定された場合はセグメントの削除を示す.
     *
     * @param key キー
     * @param value セグメント
     * @return true:成功/false:失敗
     */
    @Throws(IOException::class)
    fun setUserSegmentWithKey(key: String, value: String?): Boolean {
        // The old value is logged before validation, so it appears in the log even when the call
        // returns false.
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザセグメント設定 設定前 key:$key, oldValue:${mSdkController.mUserDataManager.getUserSegment(key)}", null)
        // キーのバリデーションチェック
        // キーは9文字以内/半角英数字のみ
        if (!validationCheck(key, USER_SEGMENT_KEY_MAX_LENGTH)) {
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザセグメント設定 key validation error", null)
            return false
        }

        // 値のバリデーションチェック
        // 値は9文字以内/半角英数字のみ
        if (value == null || validationCheck(value, USER_SEGMENT_VALUE_MAX_LENGTH)) {
            // null skips validation and goes to setUserSegment, which the KDoc treats as deleting
            // the key. Example: key "age" with value "30s" is stored. "thirties!" fails on '!',
            // and "abcdefghij" fails at 10 characters.
            mSdkController.mUserDataManager.setUserSegment(key, value)
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザセグメント設定 設定後 key:$key, newValue:${mSdkController.mUserDataManager.getUserSegment(key)}", null)
        } else {
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザセグメント設定 value validation error", null)
            return false
        }

        return true
    }

    /**
     * Showダイアログ・モーダル・Webviewを表示する.
     */
    fun showUserInformationDisclosure(
        activity: Activity,
        type: PP3CUserInformationDisclosureType,
        option: HashMap<String, String>,
        callback: () -> Unit
    ) {
        // Any exception is dropped without invoking the callback. context, flag and
        // callback keep whatever was set before the failure.
        try {
            // Proceeds only when no live Activity is held or no disclosure is flagged. Otherwise
            // the call returns without showing anything and without invoking the callback. An
            // Activity that has been garbage-collected counts as absent, so a new request can
            // proceed even while flag is still true.
            if (UserInformationDisclosureManager.context?.get() == null || UserInformationDisclosureManager.flag == false) {
                val applicationContext = activity.applicationContext
                // The Activity is held only weakly, so a collected Activity reopens the gate that
                // the check above describes. The callback is stored for
                // UserInformationDisclosureManager to use later; it is not called here.
                UserInformationDisclosureManager.context = WeakReference(activity)
                UserInformationDisclosureManager.flag = true
                UserInformationDisclosureManager.callback = callback

                // The model is built from the application context and the type. The WebView branch
                // uses only its urlPath, while the other two types pass the whole model.
                val manager = DisclosureModel(applicationContext, type)
                when (type) {
                    PP3CUserInformationDisclosureType.WebView ->  {
                            val urlPath = manager.urlPath
                            UserInformationDisclosureManager.openWebViewActivity(activity, urlPath)
                    }
                    PP3CUserInformationDisclosureType.Dialog -> UserInformationDisclosureManager.openDialogActivity(activity, manager)
                    PP3CUserInformationDisclosureType.LowerHalfView -> UserInformationDisclosureManager.openCustomActivity(activity, manager)
                }
            }
        } catch (exception: Exception) {
        }
    }

    /**
     * Holds the constants and the shared instance. The two request codes differ so
     * onRequestPermissionsResult can tell the foreground dialog from the background follow-up. The
     * serviceStart callback gets "0" for success, "1002" for a network error or "1003" for an auth
     * error, each with a fixed message. isRequestLocationPermit is the key serviceStart reads from
     * its option map.
     */
    @Keep
    companion object {

        //region 定数

        /** リクエスト権限の識別コード(フォアグラウンドの位置情報権限確認用) */
        private const val PERMISSION_FOREGROUND_LOCATION_REQUEST_CODE = 62301
        /** リクエスト権限の識別コード(バックグラウンドの位置情報権限確認用) */
        private const val PERMISSION_BACKGROUND_LOCATION_REQUEST_CODE = 62303

        /** ログ連携IDの文字数上限 */
        private const val LOG_LINK_ID_MAX_LENGTH = 160
        /** 配信会員IDの文字数上限 */
        private const val PUSH_MEMBER_ID_MAX_LENGTH = 128

        /** ユーザセグメントのキーの文字数上限 */
        private const val USER_SEGMENT_KEY_MAX_LENGTH = 9
        /** ユーザセグメントの値の文字数上限 */
        private const val USER_SEGMENT_VALUE_MAX_LENGTH = 9

        /**
         * SDK起動完了通知コールバック通知の結果コード(成功)
         */
        private const val SDK_START_CALLBACK_SUCCESS_CODE = "0"
        /**
         * SDK起動完了通知コールバック通知のメッセージ(成功)
         */
        private const val SDK_START_CALLBACK_SUCCESS_MESSAGE = "認証に成功しました"

        /**
         * SDK起動完了通知コールバック通知の結果コード(通信エラー)
         */
        private const val SDK_START_CALLBACK_NETWORK_ERROR_CODE = "1002"
        /**
         * SDK起動完了通知コールバック通知のメッセージ(通信エラー)
         */
        private const val SDK_START_CALLBACK_NETWORK_ERROR_MESSAGE = "通信ができませんでした"

        /**
         * SDK起動完了通知コールバック通知の結果コード(認証エラー)
         */
        private const val SDK_START_CALLBACK_AUTH_ERROR_CODE = "1003"
        /**
         * SDK起動完了通知コールバック通知のメッセージ(認証エラー)
         */
        private const val SDK_START_CALLBACK_AUTH_ERROR_MESSAGE = "認証に失敗しました"

        /**
         * SDKの設定項目(位置情報権限ダイアログ表示の有無)
         */
        private const val SDK_START_OPTION_REQUEST_LOCATION_PERMIT = "isRequestLocationPermit"

        //endregion

        //region メンバー変数

        private var instance: PPSDKManager? = null

        //endregion

        //region シングルトン

        /**
         * PPSDKを初期化する.<br>
         * サービスは起動しない.<br>
         * Applicationクラスのインスタンス生成後に最初に呼び出す必要あり.
         *
         * @param application Applicationクラスのインスタンス
         */
        @JvmStatic
        fun init(application: Application) {
            // Each call replaces instance with a new object and registers that one. Only instances
            // made here receive lifecycle callbacks, and one made by sharedManager does not.
            instance = PPSDKManager(application.applicationContext)
            application.registerActivityLifecycleCallbacks(instance)
            instance!!.mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "初期化 終了", null)
        }

        /**
         * PPSDKのシングルトンインスタンスを取得する.
         *
         * @param context コンテキスト
         * @return `PPSDKManager`のシングルトンインスタンス
         */
        @JvmStatic
        fun sharedManager(context: Context): PPSDKManager {
            // Creates an instance lazily when init has not run. Every call then points both this
            // manager and the SDK context at the given context's applicationContext.
            if (instance == null) {
                instance = PPSDKManager(context.applicationContext)
            }
            instance!!.mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "シングルトン取得", null)
            instance!!.mContext = context.applicationContext
            instance!!.mSdkController.mSdkContext.applicationContext = context.applicationContext
            instance!!.mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "シングルトン取得 終了", null)
            return instance!!
        }

        //endregion

    }

}
