/*
 * Decides whether geo area detection may run. It needs the SDK state to be WORK, or LOADING after
 * an enabled reading, the app setting to request geo start, and remote config not to set the stop
 * key. Each geoState read refreshes the cached SDK result first, so LOADING keeps what the last
 * read saw.
 */
package jp.co.evvetro.ppsdk.geo.state

import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateAccessorIF

class GeoStateAccessor(
    private val sdkContext: PP3CSDKContextIF
) : PP3GGeoStateAccessorIF {
    /** SDK状態 */
    private var stateCached: Boolean = computeState()

    /** 現在のSDK状態で有効化状態であるか可否 */
    private fun computeState(): Boolean {
        return when (sdkContext.ppsdkStateAccessor.pPSdkState) {
            PP3CPPSdkState.WORK -> true
            // When this runs from the field initializer, stateCached still holds the JVM default
            // false, so an accessor built during LOADING starts disabled.
            PP3CPPSdkState.LOADING -> stateCached // ローディング状態では直前の状態を維持する
            else -> false
        }
    }

    override val geoState: Boolean
        get() {
            // キャッシュ状態を最新化する
            stateCached = computeState()

            // SDK状態が無効ならば、有効フラグは偽
            "[PP3GGeoStateAccessor][getGeoState] SDK状態:$stateCached"
            if (!stateCached) {
                return false
            }

            /**
             * ジオ取得指示フラグがfalseの場合はエリア検知は稼働させない
            */
            val appSetting = sdkContext.appSettingAccessor
            if (!appSetting.geoStart) {
                return false
            }

            /**
             * リモート設定でジオエリアが停止されている場合は稼働させない
             */
            if (sdkContext.remoteConfigAccessor.getValue(
                    "geoarea.geoarea_stop", Boolean::class.java, false
                ) == true
            ) {
                return false
            }

            return true
        }
}
