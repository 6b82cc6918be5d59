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
        val mobeMesh = MeshCode(code.lat, code.lon)
        // data-class copy() gives new MeshCodeLatlon objects, so stepping mobeMesh cannot alter
        // code.meshes.
        mobeMesh.meshes = ArrayList()
        mobeMesh.meshes.add(code.meshes[0].copy())
        mobeMesh.meshes.add(code.meshes[1].copy())
        mobeMesh.meshes.add(code.meshes[2].copy())
        mobeMesh.south = code.south
        mobeMesh.west = code.west

        // 0度（北）
        mobeMesh.step(level, Direction.NORTH)
        result.add(mobeMesh.toCodeString(level))

        // 45度（北東）
        mobeMesh.step(level, Direction.EAST)
        result.add(mobeMesh.toCodeString(level))

        // 90度（東）
        mobeMesh.step(level, Direction.SOUTH)
        result.add(mobeMesh.toCodeString(level))

        // 135度（南東）
        mobeMesh.step(level, Direction.SOUTH)
        result.add(mobeMesh.toCodeString(level))

        // 180度（南）
        mobeMesh.step(level, Direction.WEST)
        result.add(mobeMesh.toCodeString(level))

        // 225度（南西）
        mobeMesh.step(level, Direction.WEST)
        result.add(mobeMesh.toCodeString(level))

        // 270度（西）
        mobeMesh.step(level, Direction.NORTH)
        result.add(mobeMesh.toCodeString(level))

        // 315度（北西）
        mobeMesh.step(level, Direction.NORTH)
        result.add(mobeMesh.toCodeString(level))

        // 確認用メッセージの生成のみで、出力はしない
        "[PP3GMeshCodeUtil] メッシュリスト：" + result

        // Nine codes, centre first. With an out-of-range level, step does nothing and all nine
        // entries are the same.
        return result
    }
}
