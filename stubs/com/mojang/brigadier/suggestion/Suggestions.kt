// Stand-in for brigadier's suggestions: the builder that providers fill, the result, and the provider type.
package com.mojang.brigadier.suggestion

import com.mojang.brigadier.context.CommandContext
import java.util.concurrent.CompletableFuture

class Suggestions(val list: List<String>)

/** Collects suggestions for the word that starts at [start] in [input]. */
class SuggestionsBuilder(val input: String, val start: Int) {
    private val found = mutableListOf<String>()
    val remaining: String get() = input.substring(start)
    val remainingLowerCase: String get() = remaining.lowercase()

    fun suggest(text: String): SuggestionsBuilder { if (text != remaining) found += text; return this }
    fun build() = Suggestions(found.toList())
    fun buildFuture(): CompletableFuture<Suggestions> = CompletableFuture.completedFuture(build())
}

fun interface SuggestionProvider<S> {
    fun getSuggestions(ctx: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions>
}
