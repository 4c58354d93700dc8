// Stand-in for Cobblemon's Pokemon: species, form, level, IVs, EVs, ability, moves and benched moves, shiny,
// scale, marks and health.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.abilities.Ability
import com.cobblemon.mod.common.api.mark.Mark
import com.cobblemon.mod.common.api.moves.BenchedMoves
import com.cobblemon.mod.common.api.moves.MoveSet
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import java.util.UUID

class Pokemon(var species: Species, var form: FormData, var level: Int) {
    var uuid: UUID = UUID.randomUUID()
    val types: Iterable<ElementalType> get() = form.types
    val ivs = StatValues()
    val evs = StatValues()
    val moveSet = MoveSet()
    val benchedMoves = BenchedMoves()
    var shiny = false
    var scaleModifier = 1f
    var ability: Ability = (form.abilities.firstOrNull() ?: throw IllegalStateException("${species.name} has no ability"))
        .template.create(false)
        private set
    val marks = linkedSetOf<Mark>()
    var activeMark: Mark? = null
    var currentHealth = 0
        private set

    val maxHealth get() = (2 * form.baseHp + ivs.getOrDefault(Stats.HP) + evs.getOrDefault(Stats.HP) / 4) * level / 100 + level + 10

    fun setIV(stat: Stats, value: Int) { ivs[stat] = value.coerceIn(0, 31) }
    fun setEV(stat: Stats, value: Int) { evs[stat] = value.coerceIn(0, 252) }

    /** The last four level-up moves at or below the Pokémon's level. */
    fun initializeMoveset() {
        moveSet.clear()
        form.moves.levelUpMoves.filterKeys { it <= level }.toSortedMap().values.flatten()
            .distinctBy { it.name }.takeLast(4).forEachIndexed { i, m -> moveSet.setMove(i, m.create()) }
    }

    fun updateAbility(ability: Ability) { this.ability = ability }
    fun heal() { currentHealth = maxHealth }

    /** Adds the mark when [add] holds, else takes it away. */
    fun exchangeMark(mark: Mark, add: Boolean) {
        if (add) marks += mark else marks -= mark
    }

    class StatValues {
        private val values = HashMap<Stats, Int>()
        fun getOrDefault(stat: Stats) = values[stat] ?: 0
        operator fun set(stat: Stats, value: Int) { values[stat] = value }
    }
}
