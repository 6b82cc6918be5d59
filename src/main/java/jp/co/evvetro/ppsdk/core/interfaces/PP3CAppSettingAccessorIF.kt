/*
 * Declares the app settings contract: a build type, the app auth key, version strings for ppm and
 * each module, start flags for the SDK, geo and notice, the notification label and icon,
 * last-update times per resource and a geo resource mesh value. The companion holds manifest
 * meta-data keys for the auth key, icon and label, and preference keys, most of which equal the
 * matching property names (adidVer, geoVer, wifiUpdateTime and so on). The label and icon getters
 * declare PackageManager.NameNotFoundException, so callers must handle it.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.content.pm.PackageManager

interface  PP3CAppSettingAccessorIF {
    val buildType : String

    // アプリ識別
    var appAuthKey : String

    //ppm version
    val ppmVer: String
    var adidVer: String?
    var geoVer: String?
    var noticeVer: String?
    var debugVer: String?
    val serverEnv: String?

    //SDK起動
    var ppsdkStart: Boolean
    var geoStart: Boolean
    var noticeStart: Boolean

    //アイコンラベル
    @get:Throws(PackageManager.NameNotFoundException::class)
    var noticeLabel : String
    @get:Throws(PackageManager.NameNotFoundException::class)
    var noticeIcon : Int

    //各種最終アップデート日時
    var wifiUpdateTime : Long
    var beaconUpdateTime: Long
    var geoResourceUpdateTime: Long
    var noticeResourceUpdateTime: Long
    var remoteconfigUpdateTime: Long

    var geoResourceMesh: Int

    companion object {
        //Meta Data Key
        const val META_DATA_PPSDK_APP_ID = "ppsdk3_app_auth_key"
        const val META_DATA_PPSDK_NOTICE_ICON = "ppsdk3_notice_icon"
        const val META_DATA_PPSDK_NOTICE_LABEL = "ppsdk3_notice_label"

        //Preference Key
        const val PREF_KEY_ADID_VER = "adidVer"
        const val PREF_KEY_GEO_VER = "geoVer"
        const val PREF_KEY_NOTICE_VER = "noticeVer"
        const val PREF_KEY_DEBUG_VER = "debugVer"
        /**
         * The start flag keys carry an is prefix, so unlike most keys they do not equal the
         * property names ppsdkStart, geoStart and noticeStart.
         */
        const val PREF_KEY_SDK_START = "isSdkStart"
        const val PREF_KEY_GEO_START = "isGeoStart"
        const val PREF_KEY_NOTICE_START = "isNoticeStart"
        const val PREF_KEY_GEO_RESOURCE_MESH = "geoResourceMesh"


        // Wifiリソースアップデート時間
        const val PREF_KEY_UPDATE_TIME_WIFI_RESOURCE = "wifiUpdateTime"

        // Beaconリソースアップデート時間
        const val PREF_KEY_UPDATE_TIME_BEACON_RESOURCE = "beaconUpdateTime"

        // Geoリソースアップデート時間
        const val PREF_KEY_UPDATE_TIME_GEO_RESOURCE = "geoResourceUpdateTime"

        // Noticeリソースアップデート時間
        const val PREF_KEY_UPDATE_TIME_NOTICE_RESOURCE = "noticeResourceUpdateTime"

        // RemoteConfigアップデート時間
        const val PREF_KEY_UPDATE_TIME_REMOTE_CONFIG = "remoteconfigUpdateTime"
    }
}
