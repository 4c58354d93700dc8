// Stand-in for Minecraft's PlayerManager (class_3324) and WorldSavePath (class_5218).
package net.minecraft

import java.util.UUID

class class_3324 {
    val players = mutableListOf<class_3222>()

    fun method_14571(): List<class_3222> = players.toList()
    fun method_14602(uuid: UUID): class_3222? = players.firstOrNull { it.method_5667() == uuid }
}

class class_5218(val relative: String) {
    companion object {
        @JvmField val field_24188 = class_5218(".") // ROOT
    }
}
