// Stand-in for Cobblemon's main object: its Pokémon storage, and the data file that the stand-in loads in
// place of Cobblemon's data (species, moves and marks).
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.storage.PokemonStores
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object Cobblemon {
    val storage = PokemonStores()

    /** stubs/resources/cobblemon/data.json */
    internal val data: JsonObject by lazy {
        val stream = Cobblemon::class.java.getResourceAsStream("/cobblemon/data.json")
            ?: throw IllegalStateException("cobblemon/data.json is missing")
        stream.reader().use { JsonParser.parseReader(it).asJsonObject }
    }
}
