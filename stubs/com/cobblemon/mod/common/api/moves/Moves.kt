// Stand-in for Cobblemon's moves: MoveTemplate, Moves (the loaded move list), Move, MoveSet, BenchedMove and
// BenchedMoves.
package com.cobblemon.mod.common.api.moves

import com.cobblemon.mod.common.Cobblemon

class MoveTemplate(val name: String) {
    fun create() = Move(this)
}

object Moves {
    private val byName: Map<String, MoveTemplate> by lazy {
        Cobblemon.data.getAsJsonArray("moves").associate { it.asString to MoveTemplate(it.asString) }
    }

    fun getByName(name: String): MoveTemplate? = byName[name.lowercase()]
}

class Move(val template: MoveTemplate)

class MoveSet {
    private val slots = arrayOfNulls<Move>(4)

    val moves: List<Move> get() = slots.filterNotNull()

    fun setMove(index: Int, move: Move) { slots[index] = move }
    fun clear() = slots.fill(null)
}

class BenchedMove(val moveTemplate: MoveTemplate, val ppRaisedStages: Int)

class BenchedMoves : Iterable<BenchedMove> {
    private val moves = mutableListOf<BenchedMove>()

    /** A move already on the bench is not added twice. */
    fun add(move: BenchedMove) {
        if (moves.none { it.moveTemplate.name == move.moveTemplate.name }) moves += move
    }

    override fun iterator() = moves.iterator()
}
