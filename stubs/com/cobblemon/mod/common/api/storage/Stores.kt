// Stand-in for Cobblemon's storage: each player's party of six and PC of boxes, kept in the world's
// pokemon.json between runs.
package com.cobblemon.mod.common.api.storage

import com.cobblemon.mod.common.api.abilities.AbilityTemplate
import com.cobblemon.mod.common.api.mark.Marks
import com.cobblemon.mod.common.api.moves.BenchedMove
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Pokemon
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import net.minecraft.class_2960
import net.minecraft.class_3222

class PokemonStores {
    private val parties = HashMap<UUID, PlayerPartyStore>()
    private val pcs = HashMap<UUID, PCStore>()

    fun getParty(player: class_3222) = getParty(player.method_5667())
    fun getPC(player: class_3222) = getPC(player.method_5667())
    private fun getParty(uuid: UUID) = parties.getOrPut(uuid) { PlayerPartyStore() }
    private fun getPC(uuid: UUID) = pcs.getOrPut(uuid) { PCStore() }

    /** One Pokémon as the file keeps it. */
    private class Saved(
        val uuid: UUID, val species: String, val form: String, val level: Int, val ivs: Map<String, Int>,
        val evs: Map<String, Int>, val ability: String, val moves: List<String>, val benched: List<String>,
        val shiny: Boolean, val scale: Float, val marks: List<String>, val activeMark: String?,
    )

    private fun save(p: Pokemon) = Saved(
        p.uuid, p.species.resourceIdentifier.toString(), p.form.name, p.level,
        Stats.entries.associate { it.showdownId to p.ivs.getOrDefault(it) }, Stats.entries.associate { it.showdownId to p.evs.getOrDefault(it) },
        p.ability.name, p.moveSet.moves.map { it.template.name }, p.benchedMoves.map { it.moveTemplate.name },
        p.shiny, p.scaleModifier, p.marks.map { it.toString() }, p.activeMark?.toString(),
    )

    private fun restore(s: Saved): Pokemon {
        val species = PokemonSpecies.getByIdentifier(class_2960.method_60654(s.species)) ?: throw IllegalStateException("Unknown species ${s.species}")
        return Pokemon(species, species.forms.first { it.name == s.form }, s.level).apply {
            uuid = s.uuid
            Stats.entries.forEach { setIV(it, s.ivs[it.showdownId] ?: 0); setEV(it, s.evs[it.showdownId] ?: 0) }
            updateAbility(AbilityTemplate(s.ability).create(false))
            s.moves.forEachIndexed { i, m -> Moves.getByName(m)?.let { moveSet.setMove(i, it.create()) } }
            // Raised PP stages are not in the file, so a benched move comes back with zero, unlike
            // Cobblemon, which keeps them.
            s.benched.forEach { m -> Moves.getByName(m)?.let { benchedMoves.add(BenchedMove(it, 0)) } }
            shiny = s.shiny
            scaleModifier = s.scale
            s.marks.forEach { m -> Marks.getByIdentifier(class_2960.method_60654(m))?.let { exchangeMark(it, true) } }
            activeMark = marks.firstOrNull { it.toString() == s.activeMark }
            // Health is not in the file, so a loaded Pokémon comes back at full health, whereas
            // Cobblemon saves its current health.
            heal()
        }
    }

    private val type = object : TypeToken<Map<UUID, Map<String, Saved>>>() {}.type

    /** Writes every store; a party slot is kept as "party:N", a PC slot as "box:B:N". */
    fun save(file: Path) {
        // Every player's party and PC go into this one JSON file, while Cobblemon keeps each
        // player's stores in files of their own under the world folder.
        val all = (parties.keys + pcs.keys).associateWith { uuid ->
            (0 until 6).mapNotNull { i -> getParty(uuid).get(i)?.let { "party:$i" to save(it) } }.toMap() +
                getPC(uuid).boxes.flatMapIndexed { b, box -> box.nonEmptySlots.map { (i, p) -> "box:$b:$i" to save(p) } }
        }
        Files.createDirectories(file.parent)
        Files.writeString(file, Gson().toJson(all))
    }

    /** Replaces every store with what the file holds, or with empty ones where there is no file. */
    fun load(file: Path) {
        parties.clear(); pcs.clear()
        if (!Files.exists(file)) return
        Gson().fromJson<Map<UUID, Map<String, Saved>>>(Files.readString(file), type).forEach { (uuid, slots) ->
            for ((where, saved) in slots) {
                val at = where.split(':').drop(1).map { it.toInt() }
                if (where.startsWith("party")) getParty(uuid).slots[at[0]] = restore(saved)
                else getPC(uuid).boxes[at[0]].slots[at[1]] = restore(saved)
            }
        }
    }
}

class PlayerPartyStore {
    internal val slots = arrayOfNulls<Pokemon>(6)

    fun get(slot: Int): Pokemon? = slots.getOrNull(slot)
    fun get(uuid: UUID): Pokemon? = slots.firstOrNull { it?.uuid == uuid }

    /** Puts the Pokémon in the first free slot; false when the party is full. */
    fun add(pokemon: Pokemon): Boolean {
        val i = slots.indexOfFirst { it == null }
        if (i < 0) return false
        slots[i] = pokemon
        return true
    }
}

class PCBox {
    internal val slots = arrayOfNulls<Pokemon>(30)

    val nonEmptySlots: Map<Int, Pokemon>
        get() = slots.withIndex().filter { it.value != null }.associate { it.index to it.value!! }
}

class PCStore {
    val boxes = List(30) { PCBox() }

    fun get(uuid: UUID): Pokemon? = boxes.firstNotNullOfOrNull { b -> b.slots.firstOrNull { it?.uuid == uuid } }

    /** Puts the Pokémon in the first free slot of the first box with room; false when all are full. */
    fun add(pokemon: Pokemon): Boolean {
        for (box in boxes) {
            val i = box.slots.indexOfFirst { it == null }
            if (i >= 0) { box.slots[i] = pokemon; return true }
        }
        return false
    }
}
