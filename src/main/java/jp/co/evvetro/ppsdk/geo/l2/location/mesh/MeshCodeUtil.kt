/*
 * Builds the list made of the mesh code containing a coordinate followed by its eight neighbours
 * at one level. It does this by walking a single copied MeshCode around the centre with step and
 * recording the code after each move.
 */
package jp.co.evvetro.ppsdk.geo.l2.location.mesh

internal object MeshCodeUtil {
    /**
     * 指定位置の周囲のMeshCodeを取得する
     */
    fun getNeighborCodes(
        level: Int,
        lat: Double,
        lon: Double,
    ): ArrayList<String> {
        val result = ArrayList<String>()

        // 現在位置の追加
        val code = MeshCode(lat, lon)
        result.add(code.toCodeString(level))

        // 全周辺９個の位置とMeshCode を計算する
        val movingMesh = MeshCode(code.lat, code.lon)
        // data-class copy() gives new MeshCodeLatlon objects, so stepping movingMesh cannot alter
        // code.meshes.
        movingMesh.meshes = ArrayList()
        movingMesh.meshes.add(code.meshes[0].copy())
        movingMesh.meshes.add(code.meshes[1].copy())
        movingMesh.meshes.add(code.meshes[2].copy())
        // The flags must match as well, because step and toCodeString read them to interpret the
        // unsigned digits.
        movingMesh.south = code.south
        movingMesh.west = code.west

        // 0度（北）
        movingMesh.step(level, Direction.NORTH)
        // Each step starts from the previous cell, not the centre, so the sequence N, E, S, S, W,
        // W, N, N visits the ring clockwise, and reordering it would mislabel the entries.
        result.add(movingMesh.toCodeString(level))

        // 45度（北東）
        movingMesh.step(level, Direction.EAST)
        result.add(movingMesh.toCodeString(level))

        // 90度（東）
        movingMesh.step(level, Direction.SOUTH)
        result.add(movingMesh.toCodeString(level))

        // 135度（南東）
        movingMesh.step(level, Direction.SOUTH)
        result.add(movingMesh.toCodeString(level))

        // 180度（南）
        movingMesh.step(level, Direction.WEST)
        result.add(movingMesh.toCodeString(level))

        // 225度（南西）
        movingMesh.step(level, Direction.WEST)
        result.add(movingMesh.toCodeString(level))

        // 270度（西）
        movingMesh.step(level, Direction.NORTH)
        result.add(movingMesh.toCodeString(level))

        // 315度（北西）
        movingMesh.step(level, Direction.NORTH)
        result.add(movingMesh.toCodeString(level))

        // 確認用メッセージの生成のみで、出力はしない
        "[PP3GMeshCodeUtil] メッシュリスト：" + result

        // The list holds nine codes. For a level outside 1..3, step does nothing, so all nine
        // entries are the same code.
        return result
    }
}
