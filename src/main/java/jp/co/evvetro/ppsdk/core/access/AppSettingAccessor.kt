/*
 * Holds the SDK's app-level settings, keeping most of them in shared preferences. Each var with a
 * custom setter writes its new value through sharePreferenceAccessor under a fixed key, and the
 * init block reloads those values on construction. appAuthKey, noticeIcon and noticeLabel are
 * instead read lazily from the application's manifest meta-data on first access and cached only in
 * memory. buildType, ppmVer and serverEnv return fixed values.
 */
package jp.co.evvetro.ppsdk.core.access

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.text.TextUtils

import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF

class AppSettingAccessor(
    private val context: Context,
    private val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF
) : PP3CAppSettingAccessorIF {

    // SDK開始フラグ
    override var ppsdkStart: Boolean = false
        set(value) {
            // The backing field is assigned before the write, so after a set the stored and
            // in-memory values match. The other persisted properties below follow the same
            // pattern, each with its own key.
            field = value
            sharePreferenceAccessor.putBoolean("isSdkStart", field)
        }

    // 位置情報バージョン
    override var geoVer: String? = null
        set(value) {
            field = value
            sharePreferenceAccessor.putString("geoVer", field)
        }

    // 位置情報開始フラグ
    override var geoStart: Boolean = true
        set(value) {
            field = value
            sharePreferenceAccessor.putBoolean("isGeoStart", field)
        }

    // 通知バージョン
    override var noticeVer: String? = null
        set(value) {
            field = value
            sharePreferenceAccessor.putString("noticeVer", field)
        }

    // 通知開始フラグ
    override var noticeStart: Boolean = true
        set(value) {
            field = value
            sharePreferenceAccessor.putBoolean("isNoticeStart", field)
        }

    // AdIdモジュールバージョン
    override var adidVer: String? = null
        set(value) {
            field = value
            sharePreferenceAccessor.putString("adidVer", field)
        }

    // デバッグバージョン
    override var debugVer: String? = null
        set(value) {
            field = value
            sharePreferenceAccessor.putString("debugVer", field)
        }

    // 認証キー
    override var appAuthKey: String = ""
        get() {
            // An empty field means the key is not yet loaded; once a non-empty key is cached,
            // later reads skip the PackageManager lookup. getApplicationInfo can throw
            // PackageManager.NameNotFoundException, which propagates to the caller.
            if (TextUtils.isEmpty(field)) {
                val packageManager: PackageManager = context.packageManager
                val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                // A missing meta-data entry throws a RuntimeException rather than caching an empty
                // key.
                field = applicationInfo.metaData.getString("ppsdk3_app_auth_key")
                    ?: throw RuntimeException("PPSDK3.0 AppIDがAndroidManifestに定義されてません.")
            }
            "[PP3CAppSettingAccessor] appAuthKey: $field"
            return field
        }

    // 通知アイコン
    override var noticeIcon: Int = 0
        @Throws(PackageManager.NameNotFoundException::class)
        get() {
            // Zero doubles as the not-loaded marker, and Bundle.getInt returns 0 for an absent
            // key. So without a ppsdk3_notice_icon entry, every read repeats the manifest lookup
            // and returns 0.
            if (field == 0) {
                val packageManager: PackageManager = context.packageManager
                val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                field = applicationInfo.metaData.getInt("ppsdk3_notice_icon")
            }
            "[PP3CAppSettingAccessor] noticeIcon: $field"
            return field
        }

    // 通知ラベル
    override var noticeLabel: String = ""
        @Throws(PackageManager.NameNotFoundException::class)
        get() {
            // Same lazy load as appAuthKey: an empty label triggers the lookup, and an absent
            // entry throws.
            if (TextUtils.isEmpty(field)) {
                val packageManager: PackageManager = context.packageManager
                val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                field = applicationInfo.metaData.getString("ppsdk3_notice_label")
                    ?: throw RuntimeException("PPSDK3.0 通知ラベルがAndroidManifestに定義されてません.")
            }
            "[PP3CAppSettingAccessor] noticeLabel: $field"
            return field
        }

    // BuildType設定取得
    override val buildType: String
        get() = "release"

    // PpmVer
    override val ppmVer: String
        get() = "3.1.0"

    // サーバー環境取得
    override val serverEnv: String
        get() = "PRO"

    // 最新リモートConfig取得時間
    override var remoteconfigUpdateTime: Long = 0L
        set(value) {
            field = value
            sharePreferenceAccessor.putLong("remoteconfigUpdateTime", field)
        }

    // 最新位置情報リソース取得時間
    override var geoResourceUpdateTime: Long = 0L
        set(value) {
            field = value
            sharePreferenceAccessor.putLong("geoResourceUpdateTime", field)
        }

    // 最新PPBeaconリソース取得時間
    override var beaconUpdateTime: Long = 0L
        set(value) {
            field = value
            sharePreferenceAccessor.putLong("beaconUpdateTime", field)
        }

    // 最新PPWifiリソース取得時間
    override var wifiUpdateTime: Long = 0L
        set(value) {
            field = value
            sharePreferenceAccessor.putLong("wifiUpdateTime", field)
        }

    // 最新通知リソース取得時間
    override var noticeResourceUpdateTime: Long = 0L
        set(value) {
            field = value
            sharePreferenceAccessor.putLong("noticeResourceUpdateTime", field)
        }

    // 位置情報リソースメッシュ
    override var geoResourceMesh: Int = 2
        set(value) {
            // Persisted with putInt, matching the getInt read in init.
            field = value
            sharePreferenceAccessor.putInt("geoResourceMesh", field)
        }

    /**
     * Runs after the property initializers, so each default is in place before the stored value is
     * loaded through its setter. Each setter then writes the loaded value back under the same key.
     */
    init {
        ppsdkStart = sharePreferenceAccessor.getBoolean("isSdkStart", false)
        geoVer = sharePreferenceAccessor.getString("geoVer", null)
        // Example: on a first launch with no isGeoStart key, getBoolean returns the default true
        // and the setter stores true, so the key exists from then on.
        geoStart = sharePreferenceAccessor.getBoolean("isGeoStart", true)
        noticeVer = sharePreferenceAccessor.getString("noticeVer", null)
        noticeStart = sharePreferenceAccessor.getBoolean("isNoticeStart", true)
        adidVer = sharePreferenceAccessor.getString("adidVer", null)
        debugVer = sharePreferenceAccessor.getString("debugVer", null)
        // Update times that were never stored load as 0L and are written back as 0L.
        remoteconfigUpdateTime = sharePreferenceAccessor.getLong("remoteconfigUpdateTime", 0L)
        geoResourceUpdateTime = sharePreferenceAccessor.getLong("geoResourceUpdateTime", 0L)
        beaconUpdateTime = sharePreferenceAccessor.getLong("beaconUpdateTime", 0L)
        wifiUpdateTime = sharePreferenceAccessor.getLong("wifiUpdateTime", 0L)
        noticeResourceUpdateTime = sharePreferenceAccessor.getLong("noticeResourceUpdateTime", 0L)
        geoResourceMesh = sharePreferenceAccessor.getInt("geoResourceMesh", 2)
    }
}
