/*
 * Six stats, each pairing a short id with a display label.
 */
package diax.apscloning

enum class StatKey(val id: String, val label: String) {
    HP("hp", "HP"), ATK("atk", "Attack"), DEF("def", "Defence"),
    SPA("spa", "Sp. Attack"), SPD("spd", "Sp. Defence"), SPE("spe", "Speed");
}
