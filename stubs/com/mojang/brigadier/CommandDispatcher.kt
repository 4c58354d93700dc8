// Stand-in for brigadier's CommandDispatcher: a tree of literal and argument nodes that parses a command line,
// runs the command it reaches, and lists suggestions for the word being typed.
package com.mojang.brigadier

import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import com.mojang.brigadier.tree.ArgumentCommandNode
import com.mojang.brigadier.tree.CommandNode
import com.mojang.brigadier.tree.LiteralCommandNode
import com.mojang.brigadier.tree.RootCommandNode

class CommandDispatcher<S> {
    val root = RootCommandNode<S>()

    fun register(command: LiteralArgumentBuilder<S>): LiteralCommandNode<S> =
        command.build().also { root.addChild(it) }

    /** Parses [input] (without the slash) and runs its command; a bad command or argument throws. */
    fun execute(input: String, source: S): Int {
        val args = HashMap<String, Any>()
        val node = walk(StringReader(input), source, args)
        val command = node.command
            ?: throw CommandSyntaxException("Unknown or incomplete command, see below for error", input, input.length)
        return command.run(CommandContext(source, args))
    }

    /** The completions for the last word of [input]. */
    fun suggest(input: String, source: S): List<String> {
        val start = input.lastIndexOf(' ') + 1
        val args = HashMap<String, Any>()
        val node = try {
            walk(StringReader(input.substring(0, maxOf(0, start - 1))), source, args)
        } catch (_: CommandSyntaxException) { return emptyList() }
        val ctx = CommandContext(source, args)
        val partial = input.substring(start)
        return node.orderedChildren().filter { it.requirement(source) }.flatMap { child ->
            when {
                // Matched case-sensitively here, whereas brigadier compares a literal with the
                // typed word in lower case.
                child is LiteralCommandNode -> listOfNotNull(child.name.takeIf { it.startsWith(partial) })
                child is ArgumentCommandNode<S, *> && child.suggestions != null ->
                    child.suggestions.getSuggestions(ctx, SuggestionsBuilder(input, start)).join().list
                else -> emptyList()
            }
        }
    }

    /** Follows the nodes that the input names, from the root; returns the last. */
    private fun walk(reader: StringReader, source: S, args: MutableMap<String, Any>): CommandNode<S> {
        var node: CommandNode<S> = root
        while (reader.canRead()) {
            if (node !== root) {
                if (reader.peek() != ' ') throw reader.error("Expected whitespace to end one argument, but found trailing data")
                reader.skip()
            }
            val start = reader.cursor
            var error: CommandSyntaxException? = null
            var next: CommandNode<S>? = null
            for (child in node.orderedChildren()) {
                if (!child.requirement(source)) continue
                reader.cursor = start
                try {
                    child.parse(reader, args)
                    if (reader.canRead() && reader.peek() != ' ')
                        throw reader.error("Expected whitespace to end one argument, but found trailing data")
                    // The first child that parses is kept, and if a later word then fails, no
                    // other child is tried; brigadier parses each candidate child and keeps the
                    // best result.
                    next = child
                    break
                } catch (e: CommandSyntaxException) {
                    if (child is ArgumentCommandNode<*, *>) error = error ?: e
                }
            }
            if (next == null)
                throw error ?: CommandSyntaxException("Unknown or incomplete command, see below for error", reader.string, start)
            node = next
        }
        return node
    }
}
