/*
 * Tests whether a location lies inside a polygon with the winding-number method. Each edge that
 * spans the location's longitude adds or subtracts one, depending on the sign from
 * PolygonEdgeSide.
 */
package jp.co.evvetro.ppsdk.geo.l2.location.polygon

import android.location.Location
import jp.co.evvetro.ppsdk.geo.detect.GeoDetectManager.PP3GGeometryPolygonPointEntity as PolygonPoint

/**
 * ポリゴンの内外判定を行う.
 */
internal object PolygonHitTest {
    /**
     * 巻き数（winding number）アルゴリズムを使用して、指定された位置がポリゴン内にあるかを返す.
     */
    fun containsLocation(
        polygonPointDataList: List<PolygonPoint>,
        location: Location,
    ): Boolean {
        var crossCount = 0
        // Only consecutive points form edges, so the ring closes only if the last point repeats
        // the first; with fewer than two points no edge is tested and the result is false.
        val n = polygonPointDataList.size - 1
        if (n > 0) {
            for (i in 0 until n) {
                val startPoint = polygonPointDataList[i]
                val endPoint = polygonPointDataList[i + 1]
                // The half-open tests (start <= x < end upward, end <= x < start downward) ensure
                // that a vertex exactly on the test longitude is counted for only one of its two
                // edges.
                if (startPoint.lon <= location.longitude) {
                    // edge from v1 to v2 upward crossing
                    if (endPoint.lon > location.longitude) {
                        if (PolygonEdgeSide.crossProduct(startPoint, endPoint, location) > 0) {
                            crossCount++
                        }
                    }
                } else {
                    // edge from v1 to v2 downward crossing
                    if (endPoint.lon <= location.longitude) {
                        if (PolygonEdgeSide.crossProduct(startPoint, endPoint, location) < 0) {
                            crossCount--
                        }
                    }
                }
            }
        }
        // A point outside gets matching + and - crossings that cancel to 0, so any nonzero count
        // means the polygon encloses it.
        return crossCount != 0
    }
}
