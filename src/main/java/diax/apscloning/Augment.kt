package diax.apscloning

/**
 * @param key     stable module key
 * @param label   display name
 * @param variant item variant of the module
 * @param group   mutual-exclusion group, or null for free-stacking modules
 */
class Augment(
    val key: String,
    val label: String,
    val variant: Variant,
    val group: String? = null,
)
