/*
 * Provides stateless location helpers: distances between coordinates, a point offset on a sphere,
 * permission and provider-state checks, and last-known fixes. distanceAdjusted builds on
 * distanceMeters. offsetLocation applies the spherical destination-point formula and rounds the
 * result to six decimal places. The remaining methods read Context-backed system services and
 * settings, and none of them needs to be called before another.
 */
package jp.co.evvetro.ppsdk.geo.detect

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

/**
 * 位置情報関連のユーティリティクラス.
 */
internal object LocationUtil {
    /**
     * 2点間の距離を計算する.
     */
    fun distanceMeters(
        lat0: Double,
        lon0: Double,
        lat1: Double,
        lon1: Double,
    ): Float {
        // Location.distanceBetween writes the distance in meters into element 0 (longer arrays
        // also receive bearings), so a one-slot array requests only the distance.
        val results = floatArrayOf(0.0f)
        Location.distanceBetween(lat0, lon0, lat1, lon1, results)
        return results[0]
    }

    /**
     * 補正値を差し引いた2点間の距離.
     */
    fun distanceAdjusted(
        lat0: Double,
        lon0: Double,
        lat1: Double,
        lon1: Double,
        radiusAdjust: Int,
    ): Float {
        // 半径の補正値
        return distanceMeters(lat0, lon0, lat1, lon1) - radiusAdjust
    }

    /**
     * 指定角度の方向へ約100mオフセットした位置情報の生成.
     */
    @Suppress("MagicNumber")
    fun offsetLocation(
        currentLocation: Location,
        angle: Int,
        providerName: String,
    ): Location {
        // 移動距離（約100m）の角距離
        val dist = 1.5695785540320357e-05
        var lat = currentLocation.latitude
        var lng = currentLocation.longitude
        lat = Math.toRadians(lat) // 緯度
        lng = Math.toRadians(lng) // 経度
        // angle is a bearing in degrees: cos(radian) drives the latitude change and sin(radian)
        // the longitude change, so 0 moves north and 90 moves east.
        val radian = Math.toRadians(angle.toDouble()) // 移動角度
        // Destination-point formula: starting at 35.0 degrees with angle 0, latRet is 35 degrees
        // plus about 0.0008993 degrees, which formats to 35.000899.
        val latRet = Math.asin(sin(lat) * cos(dist) + cos(lat) * sin(dist) * cos(radian))
        var lngRet = lng
        // At a pole cos(latRet) is 0, so the division is skipped and the longitude stays as it
        // was.
        if (cos(latRet) != 0.0) {
            // Shifting by pi, taking the remainder by 2 pi and shifting back wraps a crossing of
            // 180 degrees: 179.9995 plus 0.001 becomes 360.0005 % 360 - 180 = -179.9995.
            lngRet =
                (lng + asin(sin(radian) * sin(dist) / cos(latRet)) + Math.PI) % (2 * Math.PI) - Math.PI
        }
        val formatter =
            NumberFormat.getInstance(Locale.US).apply {
                isGroupingUsed = false
                maximumFractionDigits = 6
            }
        var spLat = 0.0
        var spLng = 0.0
        try {
            spLat = formatter.format(Math.toDegrees(latRet)).toDouble()
            spLng = formatter.format(Math.toDegrees(lngRet)).toDouble()
        } catch (e: NumberFormatException) {
            // 変換に失敗した値は0.0のままとする
        }
        // Only latitude and longitude are set; the new Location keeps its constructor defaults for
        // every other field.
        return Location(providerName).apply {
            longitude = spLng
            latitude = spLat
        }
    }

    /**
     * フォアグランドの位置情報取得パーミッションを取得したか.
     */
    fun hasForegroundLocationPermission(context: Context): Boolean {
        // 確認用メッセージの生成のみで、出力はしない
        "[PP3GLocationUtil][isPermitForegroundLocationPermissions]ACCESS_FINE_LOCATION : " +
            (
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
            )
        "[PP3GLocationUtil][isPermitForegroundLocationPermissions]ACCESS_COARSE_LOCATION : " +
            (
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
            )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "[PP3GLocationUtil][isPermitForegroundLocationPermissions]ACCESS_BACKGROUND_LOCATION : " +
                (
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    )
                )
        }
        // The result requires both fine and coarse permission to be granted; the background
        // permission checked above has no effect on it.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }
        return false
    }

    /**
     * 位置情報を取得できる状態か判定する.
     */
    @Suppress("Deprecation")
    fun isLocationEnabled(context: Context): Boolean {
        // This is a new method provided in API 28
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A missing LocationManager yields false instead of throwing.
            locationManager?.isLocationEnabled ?: false
        } else {
            // This was deprecated in API 28
            val mode: Int =
                Settings.Secure.getInt(
                    context.contentResolver,
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF,
                )
            // LOCATION_MODE_OFF is also the default when the setting is absent, so only an
            // explicitly stored non-off mode counts as enabled.
            !(mode == Settings.Secure.LOCATION_MODE_OFF)
        }
    }

    /**
     * フォアグランドの最終保存位置を取得する.
     */
    @Suppress("CatchGeneralException")
    fun getLastKnownLocation(context: Context): Location? {
        try {
            // Returns null when the location service cannot be obtained as a LocationManager.
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
            // A cached GPS fix takes priority; the network provider is consulted only when GPS has
            // none.
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { loc ->
                "[PP3GLocationUtil][getLastKnownLocation] GPSの最終保存位置情報: " + loc
                return loc
            }
            locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let { loc ->
                "[PP3GLocationUtil][getLastKnownLocation] Networkの最終保存位置情報: " + loc
                return loc
            }
        } catch (e: SecurityException) {
            "[PP3GLocationUtil][getLastKnownLocation] 最終保存位置情報取得失敗. " + e.message
        }
        // Reached when neither provider has a cached fix or a SecurityException was caught, for
        // example without location permission; other exception types propagate.
        return null
    }
}
