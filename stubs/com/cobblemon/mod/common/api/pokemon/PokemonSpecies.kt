// Stand-in for Cobblemon's PokemonSpecies (the species of the loaded data file) and PokemonProperties (a
// Pokémon described as "species level=N", with optional form=, shiny and <stat>_ev=N).
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.abilities.AbilityTemplate
import com.cobblemon.mod.common.api.abilities.CommonAbility
import com.cobblemon.mod.common.api.abilities.HiddenAbility
import com.cobblemon.mod.common.api.moves.MoveTemplate
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.ElementalType
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Learnset
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.PreEvolution
import com.cobblemon.mod.common.pokemon.Species
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.random.Random
import net.minecraft.class_2960

object PokemonSpecies {
    private val byId: Map<class_2960, Species> by lazy { load() }

    fun getByIdentifier(id: class_2960): Species? = byId[id]
    fun getByName(name: String): Species? = byId[idOf(name)]

    private fun idOf(name: String) = class_2960("cobblemon", name.lowercase())

    private fun moves(a: JsonArray?): List<MoveTemplate> =
        a?.map { Moves.getByName(it.asString) ?: throw IllegalStateException("Unknown move ${it.asString}") } ?: emptyList()

    private fun labels(o: JsonObject) = o.getAsJsonArray("labels")?.map { it.asString }?.toSet() ?: emptySet()

    private fun load(): Map<class_2960, Species> {
        val list = Cobblemon.data.getAsJsonArray("species").map { it.asJsonObject }
        val species = list.associate { s ->
            val name = s.get("name").asString
            val forms = s.getAsJsonArray("forms").map { it.asJsonObject }.map { f ->
                FormData(
                    f.get("name").asString, labels(f),
                    f.getAsJsonArray("types").map { ElementalType(it.asString) },
                    f.get("baseHp").asInt,
                    f.getAsJsonArray("abilities").map { CommonAbility(AbilityTemplate(it.asString)) } +
                        HiddenAbility(AbilityTemplate(f.get("hiddenAbility").asString)),
                    Learnset(
                        f.getAsJsonObject("levelUpMoves").entrySet().associate { (lv, m) -> lv.toInt() to moves(m.asJsonArray) },
                        moves(f.getAsJsonArray("eggMoves")),
                    ),
                )
            }
            val id = idOf(name)
            id to Species(name, id, labels(s), forms)
        }
        // A pre-evolution is the named species, in the form of the same name where it has one.
        for (s in list) {
            val pre = s.get("preEvolution")?.asString ?: continue
            val evolved = species.getValue(idOf(s.get("name").asString))
            val base = species.getValue(idOf(pre))
            evolved.preEvolution = PreEvolution(base, base.forms.firstOrNull { it.name == evolved.standardForm.name } ?: base.standardForm)
        }
        return species
    }
}

class PokemonProperties private constructor(private val values: Map<String, String?>) {
    /** A new Pokémon with random IVs, a random common ability and its level-up moves. */
    fun create(): Pokemon {
        val name = values.keys.firstOrNull { values[it] == null && it != "shiny" }
            ?: throw IllegalArgumentException("No species given")
        val species = PokemonSpecies.getByName(name) ?: throw IllegalArgumentException("Unknown species '$name'")
        val form = values["form"]?.let { f -> species.forms.firstOrNull { it.name.equals(f, true) } }
            ?: species.standardForm
        val level = values["level"]?.toIntOrNull()?.coerceIn(1, 100) ?: 1
        return Pokemon(species, form, level).apply {
            for (s in Stats.entries) {
                setIV(s, Random.nextInt(0, 32))
                values["${s.showdownId}_ev"]?.toIntOrNull()?.let { setEV(s, it) }
            }
            updateAbility(form.abilities.filterIsInstance<CommonAbility>().random().template.create(false))
            shiny = "shiny" in values && values["shiny"] != "no"
            initializeMoveset()
            heal()
        }
    }

    /**
     * Only form, level, shiny and <stat>_ev are read by create; other keys such as nature= or
     * gender= are parsed here but then ignored, whereas Cobblemon's PokemonProperties applies
     * them.
     */
    companion object {
        /** Space-separated words: a species name, and key=value pairs. */
        fun parse(text: String) = PokemonProperties(text.trim().split(' ').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) it.lowercase() to null else it.substring(0, i).lowercase() to it.substring(i + 1)
        })
    }
}
