// Stand-in for brigadier's Command: what a command node runs; its result counts successes.
package com.mojang.brigadier

import com.mojang.brigadier.context.CommandContext

fun interface Command<S> {
    fun run(ctx: CommandContext<S>): Int
}
