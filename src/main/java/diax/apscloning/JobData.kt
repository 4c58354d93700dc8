package diax.apscloning

/** A clone job: when it started, when it will be ready, and the spec it produces. */
data class JobData(val startedAtMs: Long, val readyAtMs: Long, val spec: CloneSpec)
