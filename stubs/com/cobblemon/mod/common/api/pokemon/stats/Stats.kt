// Stand-in for Cobblemon's Stats.
package com.cobblemon.mod.common.api.pokemon.stats

/**
 * Only the six permanent stats; Cobblemon's Stats also has EVASION and ACCURACY.
 */
enum class Stats(val showdownId: String) {
    HP("hp"), ATTACK("atk"), DEFENCE("def"), SPECIAL_ATTACK("spa"), SPECIAL_DEFENCE("spd"), SPEED("spe")
}
