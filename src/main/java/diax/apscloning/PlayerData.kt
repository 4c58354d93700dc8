package diax.apscloning

/** Per-player cloning state. */
data class PlayerData(
    val toggles: MutableSet<String> = linkedSetOf(),
    val jobs: MutableList<JobData> = mutableListOf(),
    var selected: String? = null,       // selected Pokemon's UUID string
    val unlocked: MutableSet<String> = linkedSetOf()
)
