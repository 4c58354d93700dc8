// Stand-in for brigadier's StringReader: a cursor over a command line.
package com.mojang.brigadier

import com.mojang.brigadier.exceptions.CommandSyntaxException

class StringReader(val string: String) {
    var cursor = 0

    fun canRead() = cursor < string.length
    fun peek() = string[cursor]
    fun skip() { cursor++ }
    val remaining: String get() = string.substring(cursor)

    /** Reads up to the next space. */
    fun readUnquotedString(): String {
        val start = cursor
        // Reads any character but a space, whereas brigadier's reader stops at the first character
        // outside 0-9, A-Z, a-z, _, -, . and +.
        while (canRead() && peek() != ' ') skip()
        return string.substring(start, cursor)
    }

    fun readLong(): Long {
        val start = cursor
        val s = readUnquotedString()
        if (s.isEmpty()) throw error("Expected integer", start)
        return s.toLongOrNull() ?: throw error("Invalid integer '$s'", start)
    }

    fun readInt(): Int {
        val start = cursor
        val n = readLong()
        if (n !in Int.MIN_VALUE..Int.MAX_VALUE) throw error("Invalid integer '$n'", start)
        return n.toInt()
    }

    fun error(message: String, at: Int = cursor) = CommandSyntaxException(message, string, at)
}
