/*
 * Holds per-player data in memory, keyed by UUID string, and persists it as pretty-printed JSON in
 * an aps_cloning folder. Call load first: save does nothing until a file path is set.
 */
package diax.apscloning

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import net.minecraft.class_5218
import net.minecraft.server.MinecraftServer
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

object PlayerStateStore {

    private val gson = GsonBuilder().setPrettyPrinting().create()
    private val type = object : TypeToken<MutableMap<String, PlayerData>>() {}.type
    private var data: MutableMap<String, PlayerData> = mutableMapOf()
    private var file: Path? = null

    fun load(server: MinecraftServer) {
        file = server.method_27050(class_5218.field_24188).resolve("aps_cloning").resolve("players.json")
        val f = file
        data = if (f != null && Files.exists(f)) {
            // Unreadable or malformed JSON yields an empty map rather than an error.
            runCatching { gson.fromJson<MutableMap<String, PlayerData>>(Files.readString(f), type) }.getOrNull()
                ?: mutableMapOf()
        } else mutableMapOf()
    }

    fun save() {
        val f = file ?: return
        Files.createDirectories(f.parent)
        Files.writeString(f, gson.toJson(data))
    }

    /**
     * The first lookup of an unknown player inserts an empty entry, which the next save writes.
     */
    fun of(uuid: UUID): PlayerData = data.getOrPut(uuid.toString()) { PlayerData() }

    fun allWithJobs(): List<Pair<UUID, PlayerData>> =
        data.filter { it.value.jobs.isNotEmpty() }.map { UUID.fromString(it.key) to it.value }
}
