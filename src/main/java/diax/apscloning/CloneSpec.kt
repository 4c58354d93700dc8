package diax.apscloning

/**
 * Description of a pokemon to clone.
 */
data class CloneSpec(
    val species: String,
    val form: String,
    val displayName: String,
    val level: Int,
    val ivs: Map<String, Int>,
    val evs: Map<String, Int>,
    val abilityMode: String?,
    val moves: List<String?>,
    val shiny: Boolean = false,
    val mark: String? = null,
    val scale: Float? = null,
    val eggMoves: Boolean = false,
)
