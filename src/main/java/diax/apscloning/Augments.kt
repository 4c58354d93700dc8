package diax.apscloning

/**
 * The augment catalogue. Modules sharing a group are mutually exclusive within
 * that group; modules without a group (EV, move, egg-move, shiny) stack freely.
 */
object Augments {

    const val ABILITY_GROUP = "ability"
    const val SPEED_GROUP = "speed"
    const val SIZE_GROUP = "size"
    const val GENE_GROUP = "gene"

    /** size module names, in order */
    val SIZE_NAMES = listOf("tiny", "small", "large", "giant")

    /**
     * DITTO is kept out of `all`, so find() and keys() never return it.
     */
    val DITTO = Variant("perfected_ditto", "perfected_ditto_single")

    /**
     * This order sets the order of keys() and allVariants().
     */
    val all: List<Augment> = buildList {
        // IV Maxers / Minimizers (one per stat) — maxer and minimizer of the same stat share a group
        StatKey.entries.forEach {
            // Maxer and minimizer share the group "ivstat_<id>", so choosing one excludes the
            // other for that stat only.
            add(Augment("iv_${it.id}", "${it.label} IV Maxer",
                Variant("iv_maxer_${it.id}", "iv_maxer_${it.id}_single"), "ivstat_${it.id}"))
            add(Augment("ivmin_${it.id}", "${it.label} IV Minimizer",
                Variant("iv_minimizer_${it.id}", "iv_minimizer_${it.id}_single"), "ivstat_${it.id}"))
        }
        add(Augment("ev_copy", "EV Copier", Variant("ev_copier", "ev_copier_single")))
        for (i in 1..4) add(Augment("move_$i", "Move Module $i",
            Variant("move_module_$i", "move_module_${i}_single")))
        add(Augment("egg_moves", "Egg Move Augment",
            Variant("egg_move_augment", "egg_move_augment_single")))
        // grouped, mutually exclusive
        add(Augment("ability_standard_1", "Ability: Standard 1",
            Variant("ability_module_standard_1", "ability_module_standard_1_single"), ABILITY_GROUP))
        add(Augment("ability_standard_2", "Ability: Standard 2",
            Variant("ability_module_standard_2", "ability_module_standard_2_single"), ABILITY_GROUP))
        add(Augment("ability_hidden", "Ability: Hidden",
            Variant("ability_module_hidden", "ability_module_hidden_single"), ABILITY_GROUP))
        // A null single variant means speed boosters have no single-use form.
        for (t in 1..ClonerConfig.SPEED_TIERS) add(Augment("speed_$t", "Speed Booster Mk$t",
            Variant("speed_booster_$t", null), SPEED_GROUP))
        for (t in 1..ClonerConfig.SHINY_BOOSTERS) add(Augment("shiny_$t", "Shiny Booster $t",
            Variant("shiny_booster_$t", "shiny_booster_${t}_single")))
        for (s in SIZE_NAMES) add(Augment("size_$s", "Size: ${s.replaceFirstChar { it.uppercase() }}",
            Variant("size_module_$s", "size_module_${s}_single"), SIZE_GROUP))

        // gene hacks — grouped, mutually exclusive
        for (g in Genes.all) add(Augment("gene_${g.key}", "Gene: ${g.label}",
            Variant("gene_${g.key}", "gene_${g.key}_single"), GENE_GROUP))
    }

    /**
     * If two keys were equal, associateBy would keep the later augment.
     */
    private val byKey = all.associateBy { it.key }

    fun find(key: String): Augment? = byKey[key]

    fun keys(): List<String> = all.map { it.key }

    /**
     * Returns empty for an unknown or ungrouped key. For example, "speed_3" yields the other five
     * speed keys.
     */
    fun exclusiveWith(key: String): List<String> {
        val g = find(key)?.group ?: return emptyList()
        return all.filter { it.group == g && it.key != key }.map { it.key }
    }

    /** DITTO followed by every augment's variant */
    fun allVariants(): List<Variant> = listOf(DITTO) + all.map { it.variant }
}
