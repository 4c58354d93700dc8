// Stand-in for brigadier's CommandContext: the source of a command and its parsed arguments.
package com.mojang.brigadier.context

import com.mojang.brigadier.exceptions.CommandSyntaxException

class CommandContext<S>(val source: S, private val arguments: Map<String, Any>) {
    fun <V> getArgument(name: String, type: Class<V>): V {
        val value = arguments[name] ?: throw IllegalArgumentException("No such argument '$name' exists on this command")
        if (!type.isInstance(value)) throw CommandSyntaxException("Argument '$name' is not a ${type.simpleName}")
        return type.cast(value)
    }
}
