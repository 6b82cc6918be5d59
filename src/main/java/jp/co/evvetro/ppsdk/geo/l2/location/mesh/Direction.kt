/*
 * Four compass steps; opposite pairs north with south and east with west.
 */
package jp.co.evvetro.ppsdk.geo.l2.location.mesh

/**
 * メッシュを1つずらす方向.
 */
internal enum class Direction {
    NORTH,
    SOUTH,
    EAST,
    WEST,
    ;

    /** 反対の方向 */
    fun opposite(): Direction =
        when (this) {
            NORTH -> SOUTH
            SOUTH -> NORTH
            EAST -> WEST
            WEST -> EAST
        }
}
