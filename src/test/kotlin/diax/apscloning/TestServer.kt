package diax.apscloning

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.pokemon.Pokemon
import host.Host
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.class_3222

/**
 * A server on a run directory, started as the host program starts it (fabric.mod.json's entrypoints, once
 * per JVM), with the config file [config] and a joined player, Steve. Lines are console input.
 */
class TestServer(config: String? = null, val dir: Path = Files.createTempDirectory("aps"), op: Int = 4) {
    private val out = mutableListOf<String>()
    val host = Host(dir) { out += it }
    val configFile: Path = dir.resolve("config/aps_cloning.json")
    val steve: class_3222

    init {
        if (config != null) { Files.createDirectories(configFile.parent); Files.writeString(configFile, config) }
        host.start()
        // The mod reads its config once per game; a later server in this JVM rereads its own.
        ClonerConfig.reload()
        steve = host.join("Steve", op)
    }

    /** Runs the lines and returns what they printed. */
    fun run(vararg lines: String): String {
        out.clear()
        lines.forEach(host::line)
        return out.joinToString("\n")
    }

    fun give(vararg items: String) = items.forEach { host.line("/give ${host.current!!.method_7334().name} aps_cloning:$it") }

    /** The item counts in the current player's inventory. */
    fun count(item: String) = CloneEngine.countOf(host.current!!, item)

    fun party(slot: Int): Pokemon? = Cobblemon.storage.getParty(steve).get(slot)

    /** Renders the open screen and returns the texts it drew. */
    fun screen(): String = host.render(host.current!!).joinToString("\n")
}
