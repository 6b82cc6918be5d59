/*
 * Computes a three-level regional mesh code of the JIS X 0410 kind from a coordinate, and lets
 * that code move to adjacent squares. The constructor splits the absolute values of latitude × 1.5
 * and longitude into one integer digit pair per level, and keeps the hemisphere in the south and
 * west flags. toCodeString renders those digits. step changes them in place and carries into the
 * parent level when a digit leaves its range; getAdjust and setDirectionDigit turn compass
 * directions into digit changes that respect the flags. lat and lon keep their constructor values,
 * and equality depends only on them.
 */
package jp.co.evvetro.ppsdk.geo.l2.location.mesh

import java.util.Locale

/**
 * 緯度経度からメッシュコードを計算するクラスです。
 *
 * @property lat 緯度
 * @property lon 経度
 */
internal class MeshCode(
    val lat: Double,
    val lon: Double,
) {
    /**
     * Entries 0, 1 and 2 hold the level-1, level-2 and level-3 digits; step and toCodeString index
     * them directly, so the list must keep exactly three entries.
     */
    var meshes = ArrayList<MeshCodeLatlon>()
    /**
     * The digits are stored as magnitudes and these flags carry the sign; step flips them when a
     * move crosses the equator, the antimeridian or the zero meridian.
     */
    var south = false // 南緯
    var west = false // 西経

    /**
     * Example: lat 35.6895, lon 139.6917 gives 53/139 at level 1, then the fractions × 8 give 4/5,
     * then the remaining fractions × 10 give 2/5.
     */
    init {
        // 1段目のメッシュを作成します。
        var formatLat = lat * 1.5
        if (formatLat < 0) {
            south = true
            formatLat *= -1
        }
        val lat1 = formatLat.toInt()
        var formatLon = lon
        if (formatLon < 0) {
            west = true
            formatLon *= -1
        }
        val lon1 = formatLon.toInt()
        meshes.add(MeshCodeLatlon(lat1, lon1))

        // 2段目、３段目はくり返しなので、
        // 小数点以下を取り出して8/10をかけるだけ
        formatLat = (formatLat - lat1) * 8
        // Each level keeps only the fractional remainder of the one before, so level-2 digits fall
        // in 0–7 and level-3 digits in 0–9.
        val lat2 = formatLat.toInt()
        formatLon = (formatLon - lon1) * 8
        val lon2 = formatLon.toInt()
        meshes.add(MeshCodeLatlon(lat2, lon2))
        formatLat = (formatLat - lat2) * 10
        val lat3 = formatLat.toInt()
        formatLon = (formatLon - lon2) * 10
        val lon3 = formatLon.toInt()
        meshes.add(MeshCodeLatlon(lat3, lon3))
    }

    /**
     * 緯度経度を文字列で出力します。
     */
    override fun toString(): String = "PP3GMeshCode(lat=$lat, lon=$lon)"

    /**
     * メッシュのレベルに応じたメッシュコードを文字列で出力します。
     *
     * @param level メッシュのレベル（1-3のいずれかの整数）
     * @return 文字列のメッシュコード
     */
    fun toCodeString(level: Int): String {
        val code = StringBuilder()
        // The digits are unsigned, so these prefixes are the only mark of a negative coordinate.
        if (south) code.append("S")
        if (west) code.append("W")

        // A first latitude digit of 100 or more cannot fit two digits and is wrapped in brackets.
        code.append(
            if (meshes[0].lat < MESH_LEVEL_100) {
                String.format(Locale.US, "%1\$02d", meshes[0].lat)
            } else {
                String.format(Locale.US, "[%1\$02d]", meshes[0].lat)
            },
        )
        // Longitudes of 100 or more drop the hundreds (139 gives 39); smaller ones are bracketed
        // (5 gives [05]).
        code.append(
            if (meshes[0].lon >= MESH_LEVEL_100) {
                String.format(Locale.US, "%1\$02d", meshes[0].lon - MESH_LEVEL_100)
            } else {
                String.format(Locale.US, "[%1\$02d]", meshes[0].lon)
            },
        )
        // Any level other than 1 or 2 appends all three levels; the example gives 5339, 533945 and
        // 53394525.
        if (level != MESH_LEVEL_1) {
            code.append(meshes[1].lat)
            code.append(meshes[1].lon)
            if (level != MESH_LEVEL_2) {
                code.append(meshes[2].lat)
                code.append(meshes[2].lon)
            }
        }
        return code.toString()
    }

    /**
     * 指定された方向へメッシュを1つずらします。
     * 現在のメッシュコードのインスタンスを操作し、変更後のインスタンスを返します。
     *
     * @param level メッシュのレベル（1-3のいずれかの整数）
     * @param direction 方向
     * @return 変更後のインスタンス
     */
    fun step(
        level: Int,
        direction: Direction,
    ): MeshCode {
        // Levels outside 1..3 leave the instance unchanged.
        if (level > MESH_LEVEL_COUNT || level <= 0) {
            return this
        }

        val adjust = getAdjust(direction)

        if (level == MESH_LEVEL_1) {
            when (direction) {
                Direction.NORTH -> {
                    // The row with magnitude 0 lies on both sides of the equator, so crossing only
                    // flips the flag and the digit stays 0.
                    if (south && meshes[0].lat == 0) {
                        south = false
                    } else {
                        meshes[0].lat += adjust
                    }
                }
                Direction.SOUTH -> {
                    if (!south && meshes[0].lat == 0) {
                        south = true
                    } else {
                        meshes[0].lat += adjust
                    }
                }
                Direction.EAST -> {
                    // Going east from 0 W flips to 0 E, and going east from 179 E flips to 179 W
                    // with the digit unchanged, wrapping across the antimeridian.
                    if (west && meshes[0].lon == 0) {
                        west = false
                    } else if (!west && meshes[0].lon == MESH_LEVEL_179) {
                        west = true
                    } else {
                        meshes[0].lon += adjust
                    }
                }
                Direction.WEST -> {
                    if (!west && meshes[0].lon == 0) {
                        west = true
                    } else if (west && meshes[0].lon == MESH_LEVEL_179) {
                        west = false
                    } else {
                        meshes[0].lon += adjust
                    }
                }
            }
        } else {
            // nextLevel is the largest valid digit for this level: 7 at level 2, 9 at level 3.
            val nextLevel = if (level == MESH_LEVEL_2) MESH_LEVEL_2_MAX else MESH_LEVEL_MAX
            when (direction) {
                Direction.NORTH, Direction.SOUTH -> {
                    meshes[level - 1].lat += adjust
                    // Carry: with lat2 = 7 in the north, moving north gives 8, so level 1 steps
                    // (53 to 54) and lat2 is reset to 0, the southern edge row of the new square.
                    // Overflow at level 3 can carry through level 2 up to level 1.
                    if (meshes[level - 1].lat > nextLevel || meshes[level - 1].lat < 0) {
                        step(level - 1, direction)
                        setDirectionDigit(level, direction.opposite())
                    }
                }
                Direction.EAST, Direction.WEST -> {
                    meshes[level - 1].lon += adjust
                    if (meshes[level - 1].lon > nextLevel || meshes[level - 1].lon < 0) {
                        step(level - 1, direction)
                        setDirectionDigit(level, direction.opposite())
                    }
                }
            }
        }
        return this
    }

    /**
     * Digits are magnitudes, so moving north in the southern hemisphere (or east in the western)
     * decreases the digit.
     */
    private fun getAdjust(direction: Direction): Int =
        when (direction) {
            Direction.NORTH -> if (south) -1 else 1
            Direction.SOUTH -> if (south) 1 else -1
            Direction.EAST -> if (west) -1 else 1
            Direction.WEST -> if (west) 1 else -1
        }

    /**
     * Puts the digit at the edge of its range on the given side: for NORTH that is the maximum in
     * the north and 0 in the south, mirrored for the other directions.
     */
    private fun setDirectionDigit(
        level: Int,
        direction: Direction,
    ) {
        val nextLevel = if (level == MESH_LEVEL_2) MESH_LEVEL_2_MAX else MESH_LEVEL_MAX
        when (direction) {
            Direction.NORTH -> {
                if (!south) {
                    meshes[level - 1].lat = nextLevel
                } else {
                    meshes[level - 1].lat = 0
                }
            }
            Direction.SOUTH -> {
                if (!south) {
                    meshes[level - 1].lat = 0
                } else {
                    meshes[level - 1].lat = nextLevel
                }
            }
            Direction.EAST -> {
                if (!west) {
                    meshes[level - 1].lon = nextLevel
                } else {
                    meshes[level - 1].lon = 0
                }
            }
            Direction.WEST -> {
                if (!west) {
                    meshes[level - 1].lon = 0
                } else {
                    meshes[level - 1].lon = nextLevel
                }
            }
        }
    }

    /**
     * Only the constructor coordinates are compared, so a stepped instance still equals an
     * unstepped one built from the same lat and lon.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MeshCode) return false

        if (lat != other.lat) return false
        if (lon != other.lon) return false

        return true
    }

    /**
     * Uses the same two fields as equals.
     */
    override fun hashCode(): Int {
        var result = lat.hashCode()
        result = 31 * result + lon.hashCode()
        return result
    }

    companion object {
        private const val MESH_LEVEL_100 = 100
        private const val MESH_LEVEL_1 = 1
        private const val MESH_LEVEL_2 = 2
        private const val MESH_LEVEL_179 = 179
        private const val MESH_LEVEL_COUNT = 3
        /**
         * The level-2 maximum is 7 because the fraction is multiplied by 8; level 3 multiplies by
         * 10, giving MESH_LEVEL_MAX 9.
         */
        private const val MESH_LEVEL_2_MAX = 7
        private const val MESH_LEVEL_MAX = 9
    }
}
