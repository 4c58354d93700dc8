// Stand-in for brigadier's command tree: literal and argument nodes under a root.
package com.mojang.brigadier.tree

import com.mojang.brigadier.Command
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.suggestion.SuggestionProvider

abstract class CommandNode<S>(
    val name: String,
    val command: Command<S>?,
    val requirement: (S) -> Boolean,
) {
    val children = LinkedHashMap<String, CommandNode<S>>()

    /** Adds a child; a child of the same name takes over the new one's children. */
    fun addChild(node: CommandNode<S>) {
        val old = children[node.name]
        if (old == null) children[node.name] = node
        else node.children.values.forEach { old.addChild(it) }
    }

    /** Literals first, as brigadier tries them before arguments. */
    fun orderedChildren(): List<CommandNode<S>> = children.values.sortedBy { it !is LiteralCommandNode }

    /** Reads this node's text from the reader into [args], or throws. */
    abstract fun parse(reader: StringReader, args: MutableMap<String, Any>)
}

class RootCommandNode<S> : CommandNode<S>("", null, { true }) {
    override fun parse(reader: StringReader, args: MutableMap<String, Any>) {}
}

class LiteralCommandNode<S>(literal: String, command: Command<S>?, requirement: (S) -> Boolean) :
    CommandNode<S>(literal, command, requirement) {
    override fun parse(reader: StringReader, args: MutableMap<String, Any>) {
        val start = reader.cursor
        if (reader.readUnquotedString() != name) throw reader.error("Incorrect argument for command", start)
    }
}

class ArgumentCommandNode<S, T>(
    name: String,
    val type: ArgumentType<T>,
    command: Command<S>?,
    requirement: (S) -> Boolean,
    val suggestions: SuggestionProvider<S>?,
) : CommandNode<S>(name, command, requirement) {
    override fun parse(reader: StringReader, args: MutableMap<String, Any>) {
        args[name] = type.parse(reader) as Any
    }
}
