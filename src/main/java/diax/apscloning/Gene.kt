package diax.apscloning

/**
 * One trait: a key, a display label and its list of [GeneMark]s.
 */
class Gene(
    val key: String,
    val label: String,
    val marks: List<GeneMark>,
)
