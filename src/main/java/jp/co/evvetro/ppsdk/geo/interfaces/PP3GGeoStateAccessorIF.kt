/*
 * Read-only, so this interface lets callers observe the state but not change it.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

/** ジオの有効状態を返すインターフェース
 * @hide
 */
interface PP3GGeoStateAccessorIF {
    val geoState: Boolean
}
