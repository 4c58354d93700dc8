/*
 * A region's dimension id and min/max corner coordinates, disabled with zero bounds by default.
 */
package diax.apscloning

data class RegionConfig(
    var enabled: Boolean = false,
    var dimension: String = "minecraft:overworld",
    var minX: Int = 0, var minY: Int = 0, var minZ: Int = 0,
    var maxX: Int = 0, var maxY: Int = 0, var maxZ: Int = 0
)
