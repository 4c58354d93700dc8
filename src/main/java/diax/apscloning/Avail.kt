package diax.apscloning

/** availability state, with its numeric code */
enum class Avail(val code: Int) {
    /**
     * NONE takes code 0, so a zero code means no availability.
     */
    NONE(0),
    PERMANENT(1),
    SINGLE(2),
}
