// Stand-in for brigadier's argument types: integers and longs with their bounds, and strings.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContext

/** Parses one argument from the reader; a bad argument throws a CommandSyntaxException. */
interface ArgumentType<T> {
    fun parse(reader: StringReader): T
}

/** Reads a number and checks it against its bounds. */
private fun <N : Comparable<N>> StringReader.readInRange(kind: String, min: N, max: N, read: StringReader.() -> N): N {
    val start = cursor
    val n = read()
    if (n < min) throw error("$kind must not be less than $min, found $n", start)
    if (n > max) throw error("$kind must not be more than $max, found $n", start)
    return n
}

class IntegerArgumentType private constructor(private val min: Int, private val max: Int) : ArgumentType<Int> {
    override fun parse(reader: StringReader) = reader.readInRange("Integer", min, max) { readInt() }

    companion object {
        fun integer(min: Int = Int.MIN_VALUE, max: Int = Int.MAX_VALUE) = IntegerArgumentType(min, max)
        fun getInteger(ctx: CommandContext<*>, name: String): Int = ctx.getArgument(name, Int::class.javaObjectType)
    }
}

class LongArgumentType private constructor(private val min: Long, private val max: Long) : ArgumentType<Long> {
    override fun parse(reader: StringReader) = reader.readInRange("Long", min, max) { readLong() }

    companion object {
        fun longArg(min: Long = Long.MIN_VALUE, max: Long = Long.MAX_VALUE) = LongArgumentType(min, max)
        fun getLong(ctx: CommandContext<*>, name: String): Long = ctx.getArgument(name, Long::class.javaObjectType)
    }
}

class StringArgumentType private constructor(private val greedy: Boolean) : ArgumentType<String> {
    override fun parse(reader: StringReader): String =
        if (greedy) reader.remaining.also { reader.cursor = reader.string.length } else reader.readUnquotedString()

    companion object {
        /** One word, up to the next space. */
        fun word() = StringArgumentType(false)
        /** The rest of the line. */
        fun greedyString() = StringArgumentType(true)
        fun getString(ctx: CommandContext<*>, name: String): String = ctx.getArgument(name, String::class.java)
    }
}
