// Stand-in for Cobblemon's species data: Species, FormData, Learnset, PreEvolution and ElementalType.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.abilities.PotentialAbility
import com.cobblemon.mod.common.api.moves.MoveTemplate
import net.minecraft.class_2960

class ElementalType(val name: String)

/** Level-up moves by level, and egg moves. */
class Learnset(val levelUpMoves: Map<Int, List<MoveTemplate>>, val eggMoves: List<MoveTemplate>)

class FormData(
    val name: String,
    val labels: Set<String>,
    val types: List<ElementalType>,
    val baseHp: Int,
    val abilities: List<PotentialAbility>,
    val moves: Learnset,
)

class PreEvolution(val species: Species, val form: FormData)

class Species(
    val name: String,
    val resourceIdentifier: class_2960,
    val labels: Set<String>,
    val forms: List<FormData>,
) {
    var preEvolution: PreEvolution? = null
        internal set

    val standardForm get() = forms.first()
}
