package diax.apscloning

/**
 * One Cobblemon mark of a [Gene]: a display label and the mark's identifier.
 */
class GeneMark(
    val label: String,
    val id: String,
)
