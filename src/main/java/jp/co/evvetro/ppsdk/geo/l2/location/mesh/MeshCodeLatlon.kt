/*
 * A mutable digit pair for one mesh level, changed in place by MeshCode.step.
 */
package jp.co.evvetro.ppsdk.geo.l2.location.mesh

/**
 * メッシュ1段分の緯度方向・経度方向の値.
 */
internal data class MeshCodeLatlon(var lat: Int, var lon: Int) {
    override fun toString(): String = "PP3GMeshCodeLatlon(lat=$lat, lon=$lon)"
}
