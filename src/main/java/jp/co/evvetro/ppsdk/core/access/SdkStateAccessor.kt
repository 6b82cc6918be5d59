/*
 * Derives the SDK run state from the app setting, a stored timestamp and the remote config,
 * checked in a fixed priority order where the first match wins.
 */
package jp.co.evvetro.ppsdk.core.access

import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF

/**
 * PP3Cインターナル用クラス
 */
internal class SdkStateAccessor(
        private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
        private val appSetting: PP3CAppSettingAccessorIF,
        private val remoteConfig: PP3CRemoteConfigAccessorIF
)
    : PP3CPPSdkStateAccessorIF {

    /**
     * コンパニオンオブジェクト
     */
    internal companion object {

    }

    /** プロファイルパスポートSDKのステータス */
    override val pPSdkState: PP3CPPSdkState
        get() {
            // The timestamp is read from the injected preference accessor and defaults to 0 when
            // absent.
            val remoteConfigLastUpdateTime = sharePreferenceAccessor.getLong("remoteconfig_update_last_time", 0)
            when {
                // A stop in the app setting overrides every other condition.
                !appSetting.ppsdkStart -> {
                    // アプリ設定で停止指示
                    return PP3CPPSdkState.STOP
                }
                // Any mismatch yields LOADING, for example a stored 0 against a non-zero
                // remoteconfigUpdateTime.
                remoteConfigLastUpdateTime != appSetting.remoteconfigUpdateTime -> {
                    // リモート設定更新待ち
                    return PP3CPPSdkState.LOADING
                }
                // The "stop" key is read as a Boolean with a false default. RemoteConfigAccessor
                // returns either a found non-null value or that default.
                remoteConfig.getValue<Boolean>("stop", kotlin.Boolean::class.java, false)!! -> {
                    // リモート設定で停止指示（アプリ設定側は起動指示）
                    return PP3CPPSdkState.REMOTE_STOP
                }
                else -> {
                    // ステート：稼働中
                    return PP3CPPSdkState.WORK
                }
            }
        }
}
