/*
 * Result of a machine action: Ok carries a message, Fail a reason.
 */
package diax.apscloning

sealed interface Outcome {
    data class Ok(val message: String) : Outcome
    data class Fail(val reason: String) : Outcome
}
