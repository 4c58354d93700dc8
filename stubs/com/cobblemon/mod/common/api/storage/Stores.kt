// Stand-in for Cobblemon's storage: each player's party of six and PC of boxes.
package com.cobblemon.mod.common.api.storage

import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID
import net.minecraft.class_3222

class PokemonStores {
    private val parties = HashMap<UUID, PlayerPartyStore>()
    private val pcs = HashMap<UUID, PCStore>()

    fun getParty(player: class_3222) = parties.getOrPut(player.method_5667()) { PlayerPartyStore() }
    fun getPC(player: class_3222) = pcs.getOrPut(player.method_5667()) { PCStore() }

    /** Forgets every store, as a new world starts empty. */
    fun clear() { parties.clear(); pcs.clear() }
}

class PlayerPartyStore {
    private val slots = arrayOfNulls<Pokemon>(6)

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
