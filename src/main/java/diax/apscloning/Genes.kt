/*
 * Holds a fixed table of eight traits, each pairing a key and label with its marks. Each mark's id
 * is built from its label by slug plus a category prefix, and the helper chosen for a mark decides
 * that prefix. personality, time and weather each add their category segment, while plain adds
 * none. byKey scans this table linearly and returns null when no trait matches.
 */
package diax.apscloning

/**
 * The known traits and their Cobblemon marks.
 *
 * A mark's id is derived from its label ("Lunchtime" gives `lunchtime`, "Sleepy-Time" gives
 * `sleepy-time`), prefixed by its category.
 */
object Genes {
    /**
     * Every key in this list is distinct, so the first match byKey finds is also the only one.
     */
    val all: List<Gene> = listOf(
        Gene("happy", "Happy", listOf(
            personality("Joyful"),
            personality("Smiley"),
            personality("Upbeat"),
            personality("Excited"),
            personality("Kindly"),
            personality("Charismatic"),
        )),
        Gene("aggressive", "Aggressive", listOf(
            personality("Angry"),
            personality("Ferocious"),
            personality("Intense"),
            personality("Rowdy"),
            personality("Scowling"),
            personality("Pumped-Up"),
        )),
        Gene("moody", "Moody", listOf(
            personality("Peeved"),
            personality("Thorny"),
            personality("Prideful"),
            personality("Teary"),
            personality("Flustered"),
        )),
        Gene("quiet", "Quiet", listOf(
            personality("Calmness"),
            personality("Humble"),
            personality("Unsure"),
            plain("Rare"),
            personality("Absent-Minded"),
        )),
        Gene("tired", "Tired", listOf(
            personality("Slump"),
            personality("Zero Energy"),
            personality("Zoned-Out"),
            personality("Jittery"),
            time("Sleepy-Time"),
            time("Dusk"),
        )),
        Gene("active", "Active", listOf(
            personality("Vigor"),
            personality("Intellectual"),
            personality("Crafty"),
            plain("Uncommon"),
            time("Dawn"),
            time("Lunchtime"),
        )),
        Gene("blizzard", "Blizzard", listOf(
            weather("Rainy"),
            weather("Stormy"),
            weather("Snowy"),
            weather("Blizzard"),
            weather("Misty"),
        )),
        Gene("sandstorm", "Sandstorm", listOf(
            weather("Cloudy"),
            weather("Dry"),
            weather("Sandstorm"),
        )),
    )

    /** The label lowercased, with spaces turned into hyphens. */
    private fun slug(label: String): String = label.lowercase().replace(' ', '-')

    /**
     * For example, "Zero Energy" becomes cobblemon:mark_personality_zero-energy, and "Pumped-Up"
     * keeps its hyphen as cobblemon:mark_personality_pumped-up.
     */
    private fun personality(label: String) = GeneMark(label, "cobblemon:mark_personality_${slug(label)}")

    /**
     * For example, "Sleepy-Time" gives cobblemon:mark_time_sleepy-time, and "Dusk" gives
     * cobblemon:mark_time_dusk.
     */
    private fun time(label: String) = GeneMark(label, "cobblemon:mark_time_${slug(label)}")

    /**
     * A mark label may equal its trait's label, as with "Blizzard", and its id is still built only
     * from the mark: cobblemon:mark_weather_blizzard.
     */
    private fun weather(label: String) = GeneMark(label, "cobblemon:mark_weather_${slug(label)}")

    /** Marks with no category. */
    private fun plain(label: String) = GeneMark(label, "cobblemon:mark_${slug(label)}")

    /**
     * Matching is exact and case-sensitive, so "happy" finds the Happy trait but "Happy" returns
     * null.
     */
    fun byKey(key: String): Gene? = all.find { it.key == key }
}
