/*
 * Builds a Brigadier command tree under the root literal. Players can open the machine screen,
 * view their status, start a clone from a party slot and toggle augments. An admin branch, gated
 * by the configured permission level, edits jobs, item binding, the config and the facility
 * region. Player actions go through CloneEngine and return an Outcome that reply turns into a
 * formatted chat line, while admin actions report through say. After changing another player's
 * jobs, MachineGui.refresh is called so that player's open screen reflects it. Executors return 1,
 * except failed unbind and reload, which return 0.
 */
package diax.apscloning

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.LongArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext

import net.minecraft.class_124
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2172
import net.minecraft.class_2186
import net.minecraft.class_2262
import net.minecraft.class_2561
import net.minecraft.class_3222

object CloningCommands {

    /**
     * The root literal is the first word of every path in this tree, so changing it renames every
     * subcommand.
     */
    const val ROOT = "apscloning"

    fun register(dispatcher: CommandDispatcher<class_2168>) {
        dispatcher.register(
            class_2170.method_9247(ROOT)
                // /apscloning -> the machine screen
                .executes { ctx -> MachineGui.openFor(ctx.source.method_9207()); 1 }

                // /apscloning status
                .then(class_2170.method_9247("status").executes { ctx ->
                    status(ctx.source.method_9207()); 1
                })

                // /apscloning start <partySlot(1-6)>
                .then(class_2170.method_9247("start")
                    .then(class_2170.method_9244("partySlot", IntegerArgumentType.integer(1, 6))
                        .executes { ctx ->
                            val player = ctx.source.method_9207()
                            // The argument only accepts 1 to 6. Subtracting 1 gives the zero-based
                            // index that partyUuid receives, so "start 1" looks up index 0.
                            val slot = IntegerArgumentType.getInteger(ctx, "partySlot") - 1
                            val uuid = CobblemonBridge.partyUuid(player, slot)
                            if (uuid == null) {
                                reply(player, Outcome.Fail("There is no Pokémon in that party slot."))
                            } else {
                                // Starting takes two steps. select records the chosen Pokémon, and
                                // start runs only when select returned Ok. Otherwise the Fail from
                                // select is shown and start is never called.
                                val sel = CloneEngine.select(player, uuid)
                                reply(player, if (sel is Outcome.Ok) CloneEngine.start(player) else sel)
                            }
                            1
                        }))

                // /apscloning toggle <augment>
                .then(class_2170.method_9247("toggle")
                    .then(class_2170.method_9244("augment", StringArgumentType.word())
                        .suggests { _, b -> class_2172.method_9265(Augments.keys(), b) }
                        .executes { ctx ->
                            val player = ctx.source.method_9207()
                            // The region check runs before the augment id is read. Suggestions
                            // come from Augments.keys(), but any single word can be typed, and it
                            // is passed to toggle without further checks here.
                            if (!CloneEngine.inRegion(player)) {
                                reply(player, Outcome.Fail("You have to be at the cloning facility to do that."))
                            } else {
                                val id = StringArgumentType.getString(ctx, "augment")
                                reply(player, CloneEngine.toggle(player, id))
                            }
                            // The executor returns 1 even when the outcome was Fail, because
                            // failure is reported as a chat line rather than as a command error.
                            1
                        }))

                // /apscloning admin ...
                .then(admin())
        )
    }

    /**
     * The permission level is read from ClonerConfig.current inside the predicate rather than
     * captured when the tree is built. A reloaded level therefore applies without registering the
     * tree again.
     */
    private fun admin(): LiteralArgumentBuilder<class_2168> = class_2170.method_9247("admin")
        .requires { it.method_9259(ClonerConfig.current.adminPermissionLevel) }

        .then(class_2170.method_9247("skip")
            .then(class_2170.method_9244("player", class_2186.method_9305())
                .executes { ctx -> skip(ctx, null) }
                .then(class_2170.method_9244("seconds", LongArgumentType.longArg(1))
                    .executes { ctx -> skip(ctx, LongArgumentType.getLong(ctx, "seconds")) })))

        .then(class_2170.method_9247("skipall")
            .executes { ctx -> skipAll(ctx, null) }
            .then(class_2170.method_9244("seconds", LongArgumentType.longArg(1))
                .executes { ctx -> skipAll(ctx, LongArgumentType.getLong(ctx, "seconds")) }))

        .then(class_2170.method_9247("cancel")
            .then(class_2170.method_9244("player", class_2186.method_9305())
                .executes { ctx ->
                    val target = class_2186.method_9315(ctx, "player")
                    // cancel returns how many jobs were removed, and that count goes into the
                    // message. The refresh follows so the target's open screen drops those jobs.
                    val n = CloneEngine.cancel(target.method_5667()); MachineGui.refresh(target)
                    say(ctx.source, "Cancelled $n job(s) of ${target.method_7334().name} (no refund).")
                }))

        .then(class_2170.method_9247("reset")
            .then(class_2170.method_9244("player", class_2186.method_9305())
                .executes { ctx ->
                    val target = class_2186.method_9315(ctx, "player")
                    CloneEngine.reset(target.method_5667()); MachineGui.refresh(target)
                    say(ctx.source, "Reset the cloning state of ${target.method_7334().name}.")
                }))

        .then(class_2170.method_9247("info")
            .then(class_2170.method_9244("player", class_2186.method_9305())
                .executes { ctx ->
                    val target = class_2186.method_9315(ctx, "player")
                    // Reads the target's stored state directly. Time left is readyAtMs minus now,
                    // so a job ready 90000 ms from now is passed to formatTime as 90000.
                    val data = PlayerStateStore.of(target.method_5667())
                    val now = System.currentTimeMillis()
                    val src = ctx.source
                    say(src, "${target.method_7334().name}: selected=${data.selected ?: "none"}, " +
                        "augments=${data.toggles.joinToString().ifEmpty { "none" }}")
                    if (data.jobs.isEmpty()) say(src, "No running jobs.")
                    // Jobs are numbered for display as the list index plus one, so the first job
                    // reads "Job 1".
                    data.jobs.forEachIndexed { i, j ->
                        say(src, "Job ${i + 1}: ${j.spec.displayName} (${j.spec.species}) - " +
                            "${CloneEngine.formatTime(j.readyAtMs - now)} left")
                    }
                    1
                }))

        .then(class_2170.method_9247("unbind").executes { ctx ->
            val player = ctx.source.method_9207()
            // Acts on the stack held by the command's own player. ItemBinding.unbind returns false
            // when the stack was not bound, and that branch sends an error and returns 0.
            val stack = player.method_6047()
            if (ItemBinding.unbind(stack)) {
                say(ctx.source, "The item in your main hand is no longer bound.")
            } else {
                ctx.source.method_9213(class_2561.method_43470("[Cloning] The item in your main hand is not bound to anybody."))
                0
            }
        })

        .then(class_2170.method_9247("reload").executes { ctx ->
            if (ClonerConfig.reload()) say(ctx.source, "Config reloaded.")
            else { ctx.source.method_9213(class_2561.method_43470("[Cloning] aps_cloning.json could not be parsed; keeping the old values.")); 0 }
        })

        .then(class_2170.method_9247("region")
            .then(class_2170.method_9247("clear").executes { ctx ->
                ClonerConfig.current.region.enabled = false; ClonerConfig.save()
                // The clear branch only sets enabled to false before saving. The stored dimension
                // and coordinates stay in the config, and a later "set" overwrites all of them.
                say(ctx.source, "Cloning area disabled: the machine works everywhere.")
            })
            .then(class_2170.method_9247("set")
                .then(class_2170.method_9244("from", class_2262.method_9698())
                    .then(class_2170.method_9244("to", class_2262.method_9698())
                        .executes { ctx ->
                            val a = class_2262.method_48299(ctx, "from")
                            // from fills the min fields and to fills the max fields, exactly as
                            // typed. The dimension is taken from the world of the command source,
                            // not from the positions.
                            val b = class_2262.method_48299(ctx, "to")
                            ClonerConfig.current.region.apply {
                                enabled = true
                                dimension = ctx.source.method_9225().method_27983().method_29177().toString()
                                minX = a.method_10263(); minY = a.method_10264(); minZ = a.method_10260()
                                maxX = b.method_10263(); maxY = b.method_10264(); maxZ = b.method_10260()
                            }
                            // Saves after the fields change so the new region persists in the
                            // config file and not only in memory.
                            ClonerConfig.save()
                            say(ctx.source, "Cloning area set in ${ClonerConfig.current.region.dimension}.")
                        }))))

    /**
     * seconds is null for the form without a seconds argument, and that null is passed unchanged
     * to CloneEngine.skip. For example, 30 seconds and 2 jobs yields "Skipped 30 s of 2 job(s) of
     * Name.", null yields "Skipped 2 job(s) of Name.", and 0 jobs yields the "has no running jobs"
     * message.
     */
    private fun skip(ctx: CommandContext<class_2168>, seconds: Long?): Int {
        val target = class_2186.method_9315(ctx, "player")
        val n = CloneEngine.skip(target, seconds)
        MachineGui.refresh(target)
        val msg = if (n == 0) "${target.method_7334().name} has no running jobs."
            else "Skipped ${seconds?.let { "$it s of " } ?: ""}$n job(s) of ${target.method_7334().name}."
        return say(ctx.source, msg)
    }

    /**
     * skipAll works server-wide. It then refreshes every player in the server's player list, since
     * any of them may have had jobs changed. A count of 0 still reports "Skipped 0 job(s)."
     */
    private fun skipAll(ctx: CommandContext<class_2168>, seconds: Long?): Int {
        val n = CloneEngine.skipAll(ctx.source.method_9211(), seconds)
        ctx.source.method_9211().method_3760().method_14571().forEach { MachineGui.refresh(it) }
        return say(ctx.source, "Skipped ${seconds?.let { "$it s of " } ?: ""}$n job(s).")
    }

    /**
     * Prefixes the message and sends it as feedback with the flag set to true. It returns 1 so
     * executors can return its result directly as success.
     */
    private fun say(source: class_2168, msg: String): Int {
        source.method_9226({ class_2561.method_43470("[Cloning] $msg") }, true)
        return 1
    }

    /**
     * Ok shows its message and Fail shows its reason. Each gets its own formatting, and both are
     * sent to the player with the flag set to false.
     */
    private fun reply(player: class_3222, outcome: Outcome) {
        when (outcome) {
            is Outcome.Ok -> player.method_7353(class_2561.method_43470("[Cloning] ${outcome.message}").method_27692(class_124.field_1060), false)
            is Outcome.Fail -> player.method_7353(class_2561.method_43470("[Cloning] ${outcome.reason}").method_27692(class_124.field_1061), false)
        }
    }

    /**
     * Builds every line first, then sends each one to the player with the same formatting. With no
     * jobs, a single "idle" line replaces the job lines, and an empty toggle set reads as "none
     * (weakened clone)".
     */
    private fun status(player: class_3222) {
        val data = PlayerStateStore.of(player.method_5667())
        val now = System.currentTimeMillis()
        val lines = buildList {
            add("Facility: " + if (CloneEngine.inRegion(player)) "in range" else "out of range")
            if (data.jobs.isEmpty()) add("Machine: idle") else data.jobs.forEachIndexed { i, j ->
                add("Job ${i + 1}: ${j.spec.displayName} - ${CloneEngine.formatTime(j.readyAtMs - now)} left")
            }
            add("Active augments: ${data.toggles.joinToString().ifEmpty { "none (weakened clone)" }}")
        }
        lines.forEach { player.method_7353(class_2561.method_43470("[Cloning] $it").method_27692(class_124.field_1075), false) }
    }
}
