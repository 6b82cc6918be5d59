package jp.co.evvetro.ppsdk.core.interfaces

import android.content.Context

/**
 * The accessors and managers are built with the context and are never null; the var members are
 * set later (libraries, user data manager, user log) and can be null.
 */
interface PP3CSDKContextIF {
    val applicationContext: Context

    val userDataAccessor: PP3CUserDataAccessorIF

    val appSettingAccessor: PP3CAppSettingAccessorIF

    val networkAccessor: PP3CNetworkAccessorIF

    val locationDBAccessor: PP3CLocationDBAccessorIF

    val logDBAccessor: PP3CLogDBAccessorIF

    val remoteConfigAccessor: PP3CRemoteConfigAccessorIF

    val taskManager: PP3CTaskManagerIF

    val utilAccessor: PP3CUtilAccessorIF

    val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF

    val ppsdkStateAccessor: PP3CPPSdkStateAccessorIF

    val s3TokenAccessor: PP3CS3TokenAccessorIF

    val s3ResourceAccessor: PP3CS3ResourceAccessorIF

    val debugLogGenerator: PP3CDebugLogGeneratorIF

    var userLogGenerator: PP3CUserLogGeneratorIF?

    val logSenderManager: PP3CLogSenderManagerIF

    val detectNoticeManager: PP3CDetectNotificeManagerIF

    val s3ResourceManager: PP3CS3ResourceManagerIF

    var geoContext: PP3CLibraryContextIF?

    var noticeContext: PP3CLibraryContextIF?

    var userDataManager: PP3CUserDataManagerIF?
}
