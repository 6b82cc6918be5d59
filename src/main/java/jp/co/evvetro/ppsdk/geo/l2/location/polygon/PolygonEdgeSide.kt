/*
 * Tells which side of a polygon edge a location lies on, as a signed 2D cross product used by
 * PolygonHitTest.
 */
package jp.co.evvetro.ppsdk.geo.l2.location.polygon

import android.location.Location
import jp.co.evvetro.ppsdk.geo.detect.GeoDetectManager.PP3GGeometryPolygonPointEntity as PolygonPoint

/**
 * ポリゴンの辺に対する位置の左右判定を行う.
 */
internal object PolygonEdgeSide {
    /**
     * 外積を計算する.
     */
    fun crossProduct(
        edgeStart: PolygonPoint,
        edgeEnd: PolygonPoint,
        testLocation: Location,
    ): Double {
        val ux = edgeEnd.lat - edgeStart.lat
        val uy = edgeEnd.lon - edgeStart.lon
        val vx = testLocation.longitude - edgeStart.lon
        val vy = testLocation.latitude - edgeStart.lat
        // Treating latitude as x and longitude as y, the result is positive when the point is left
        // of the directed edge, negative when right, and zero when collinear.
        return ux * vx - vy * uy
    }
}
