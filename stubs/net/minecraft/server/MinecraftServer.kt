// Stand-in for Minecraft's server: MinecraftServer with its worlds, its players and its save folder. The host
// program in stubs/host drives it.
package net.minecraft.server

import java.nio.file.Path
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.class_3324
import net.minecraft.class_5218
import net.minecraft.class_5250

/** [out] receives every line that a player is shown, marked with whom it went to. */
class MinecraftServer(val runDir: Path, val out: (String) -> Unit) {
    val worlds = listOf("overworld", "the_nether", "the_end")
        .associate { class_2960("minecraft", it) to class_3218(this, class_2960("minecraft", it)) }
    val overworld get() = worlds.getValue(class_2960("minecraft", "overworld"))
    private val playerManager = class_3324()

    fun method_3760() = playerManager
    fun method_27050(path: class_5218): Path = runDir.resolve("world").resolve(path.relative).normalize()

    /** Shows [text] to a player, with its colour where it has one. */
    fun tell(name: String, text: class_2561) {
        val color = (text as? class_5250)?.formatting?.let { "|${it.colorName}" } ?: ""
        out("[to $name$color] ${text.getString()}")
    }
}
