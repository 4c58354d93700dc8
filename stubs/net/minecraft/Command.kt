// Stand-in for Minecraft's command classes: ServerCommandSource (class_2168), CommandManager (class_2170),
// CommandSource (class_2172), EntityArgumentType (class_2186) and BlockPosArgumentType (class_2262).
package net.minecraft

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import java.util.concurrent.CompletableFuture
import net.minecraft.server.MinecraftServer

/** Who runs a command: a player, with the player's op level, world and position. */
class class_2168(private val server: MinecraftServer, private val player: class_3222) {
    fun method_9207(): class_3222 = player
    fun method_9259(level: Int) = player.method_5687(level)
    /**
     * The broadcastToOps flag is ignored here, whereas in Minecraft true also relays the feedback
     * to other operators.
     */
    fun method_9226(feedback: () -> class_2561, broadcastToOps: Boolean) =
        server.tell(player.method_7334().name, feedback())
    fun method_9213(message: class_2561) =
        server.tell(player.method_7334().name, class_2561.method_43470(message.getString()).method_27692(class_124.field_1061))
    fun method_9225() = player.world
    fun method_9211() = server
}

object class_2170 {
    fun method_9247(name: String): LiteralArgumentBuilder<class_2168> = LiteralArgumentBuilder.literal(name)
    fun <T> method_9244(name: String, type: ArgumentType<T>): RequiredArgumentBuilder<class_2168, T> =
        RequiredArgumentBuilder.argument(name, type)
}

object class_2172 {
    /** Suggests the candidates that start with what has been typed. */
    fun method_9265(candidates: Iterable<String>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> {
        val typed = builder.remainingLowerCase
        candidates.filter { it.lowercase().startsWith(typed) }.forEach { builder.suggest(it) }
        return builder.buildFuture()
    }
}

object class_2186 {
    /** A player name. */
    fun method_9305(): ArgumentType<String> = object : ArgumentType<String> {
        // Reads only a bare name, whereas Minecraft's player argument also takes selectors such as
        // @p and @s.
        override fun parse(reader: StringReader) = reader.readUnquotedString()
    }

    fun method_9315(ctx: CommandContext<class_2168>, name: String): class_3222 {
        val wanted = ctx.getArgument(name, String::class.java)
        return ctx.source.method_9211().method_3760().method_14571().firstOrNull { it.method_7334().name == wanted }
            ?: throw CommandSyntaxException("No player was found")
    }
}

object class_2262 {
    /** Three coordinates, each a whole number or `~`/`~N` relative to the one who runs the command. */
    class Coordinates(val values: List<Pair<Boolean, Int>>)

    fun method_9698(): ArgumentType<Coordinates> = object : ArgumentType<Coordinates> {
        /**
         * Only absolute and ~ coordinates are read, whereas Minecraft also accepts local ^
         * coordinates.
         */
        override fun parse(reader: StringReader) = Coordinates((0 until 3).map { i ->
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw reader.error("Incomplete (expected 3 coordinates)")
                reader.skip()
            }
            val start = reader.cursor
            val word = reader.readUnquotedString()
            val relative = word.startsWith("~")
            val n = (if (relative) word.drop(1).ifEmpty { "0" } else word).toIntOrNull()
                ?: throw reader.error(if (word.isEmpty()) "Incomplete (expected 3 coordinates)" else "Invalid integer '$word'", start)
            relative to n
        })
    }

    fun method_48299(ctx: CommandContext<class_2168>, name: String): class_2338 {
        val c = ctx.getArgument(name, Coordinates::class.java).values
        val p = ctx.source.method_9207().method_24515()
        fun at(i: Int, base: Int) = if (c[i].first) base + c[i].second else c[i].second
        return class_2338(at(0, p.x), at(1, p.y), at(2, p.z))
    }
}
