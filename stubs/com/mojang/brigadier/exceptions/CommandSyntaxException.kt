// Stand-in for brigadier's CommandSyntaxException.
package com.mojang.brigadier.exceptions

/** A command error; [input] and [cursor], when known, point at where it went wrong. */
class CommandSyntaxException(val rawMessage: String, val input: String? = null, val cursor: Int = -1) :
    Exception(rawMessage) {

    /** The part of the input up to the error, as the game shows it under the message. */
    fun context(): String? {
        if (input == null || cursor < 0) return null
        val at = minOf(cursor, input.length)
        val shown = input.substring(maxOf(0, at - 10), at)
        return (if (at > 10) "..." else "") + shown + "<--[HERE]"
    }
}
