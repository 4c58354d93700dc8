// The host program: it does Fabric's part, reading fabric.mod.json and calling the mod's entrypoints, and runs
// the stand-in server, whose players a person drives from the console. Not part of the mod.
package host

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Pokemon
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_1836
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2186
import net.minecraft.class_2262
import net.minecraft.class_2338
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_3244
import net.minecraft.class_332
import net.minecraft.class_5218
import net.minecraft.class_7923
import net.minecraft.server.MinecraftServer

/** The game itself: the mod is loaded once, as Fabric loads it at launch. */
object Game {
    private var launched = false

    fun launch() {
        if (launched) return
        launched = true
        val meta = JsonParser.parseReader(
            (Game::class.java.getResourceAsStream("/fabric.mod.json") ?: error("fabric.mod.json is missing")).reader()
        ).asJsonObject
        val modId = meta.get("id").asString
        Game::class.java.getResourceAsStream("/assets/$modId/lang/en_us.json")?.reader()?.use { r ->
            JsonParser.parseReader(r).asJsonObject.entrySet().forEach { (k, v) -> class_2561.language[k] = v.asString }
        }
        val entrypoints = meta.getAsJsonObject("entrypoints")
        fun all(kind: String) = entrypoints.getAsJsonArray(kind)?.map(::instantiate) ?: emptyList()
        all("main").forEach { (it as ModInitializer).onInitialize() }
        all("client").forEach { (it as ClientModInitializer).onInitializeClient() }
    }

    /** As the kotlin adapter does: an object's INSTANCE, else a new instance of the class. */
    private fun instantiate(entry: JsonElement): Any {
        val cls = Class.forName(if (entry.isJsonObject) entry.asJsonObject.get("value").asString else entry.asString)
        // Takes only a whole class name; the Class::member form, which Fabric's language adapters
        // also accept, fails in Class.forName here.
        return runCatching { cls.getField("INSTANCE").get(null) }.getOrNull() ?: cls.getDeclaredConstructor().newInstance()
    }
}

/** A server on [runDir] (its world and config below it); [out] gets every line shown. */
class Host(val runDir: Path, val out: (String) -> Unit = ::println) {
    lateinit var server: MinecraftServer
        private set
    val dispatcher = CommandDispatcher<class_2168>()
    val players get() = server.method_3760().method_14571()
    /** Whose input the console lines are. */
    var current: class_3222? = null
    private var mouseX = 0
    private var mouseY = 0

    fun start() {
        FabricLoader.set(FabricLoader(runDir.resolve("config")))
        Game.launch()
        server = MinecraftServer(runDir, out)
        Cobblemon.storage.load(pokemonFile)
        registerGameCommands()
        // Gets null for the registry access and the registration environment, where Fabric passes
        // real values to every listener.
        CommandRegistrationCallback.EVENT.listeners.forEach { it.register(dispatcher, null, null) }
        // SERVER_STARTING is never fired here, though Fabric fires it before SERVER_STARTED.
        ServerLifecycleEvents.SERVER_STARTED.listeners.forEach { it.onServerStarted(server) }
    }

    fun stop() {
        ServerLifecycleEvents.SERVER_STOPPING.listeners.forEach { it.onServerStopping(server) }
        players.forEach { leave(it.method_7334().name) }
        Cobblemon.storage.save(pokemonFile)
    }

    /** Where the Pokémon of the world are kept. */
    private val pokemonFile get() = server.method_27050(class_5218.field_24188).resolve("pokemon.json")

    /** One server tick: the tick event, every inventory's item ticks and every open screen's tick. */
    fun tick() {
        ServerTickEvents.END_SERVER_TICK.listeners.forEach { it.onEndTick(server) }
        for (p in players) {
            val inv = p.method_31548()
            for (i in 0 until inv.method_5439()) {
                val s = inv.method_5438(i)
                // Slot 0 always counts as the selected one, whereas the game passes true for the
                // player's selected hotbar slot, whichever it is.
                if (!s.isEmpty) s.item.method_7888(s, p.world, p, i, i == 0)
            }
            p.client.field_1755?.let { ClientPlayNetworking.runAs(p.client) { it.method_25393() } }
        }
    }

    /** Keeps ticking, twenty times a second, for that many seconds. */
    fun waitSeconds(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        var next = System.nanoTime()
        while (next < end) {
            tick()
            next += 50_000_000
            val sleep = (next - System.nanoTime()) / 1_000_000
            if (sleep > 0) Thread.sleep(sleep)
        }
    }

    fun join(name: String, opLevel: Int): class_3222 {
        val profile = GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()), name)
        val player = class_3222(server, profile, opLevel, server.overworld)
        server.method_3760().players += player
        current = player
        out("[log] $name joined the game")
        // The packet sender is null here, while Fabric hands JOIN listeners a working sender.
        ServerPlayConnectionEvents.JOIN.listeners.forEach { it.onPlayReady(class_3244(player), null, server) }
        return player
    }

    fun leave(name: String) {
        // No ServerPlayConnectionEvents.DISCONNECT listener is called when a player leaves, unlike
        // Fabric, which fires it on every disconnect.
        val p = player(name) ?: return out("No player named $name")
        ClientPlayNetworking.runAs(p.client) { p.client.method_1507(null) }
        server.method_3760().players -= p
        if (current === p) current = players.firstOrNull()
        out("[log] $name left the game")
    }

    private fun player(name: String) = players.firstOrNull { it.method_7334().name == name }

    /** One console line, as the current player's input. */
    fun line(input: String) {
        val text = input.trimStart()
        val words = text.split(' ').filter { it.isNotEmpty() }
        // What follows the first word; tab and type keep its trailing spaces.
        val arg = text.substringAfter(' ', "").let { if (words.firstOrNull() in listOf("tab", "type")) it else it.trim() }
        val p = current
        when (words.firstOrNull()) {
            null -> {}
            "join" -> when (val name = words.getOrNull(1)) {
                null -> out("join <name> [level]")
                else -> if (player(name) != null) out("$name is already online") else join(name, words.getOrNull(2)?.toIntOrNull() ?: 0)
            }
            "leave" -> leave(arg)
            "as" -> current = player(arg) ?: return out("No player named $arg")
            "wait" -> waitSeconds(arg.toDoubleOrNull() ?: return out("wait <seconds>"))
            else -> if (p == null) out("No player is online: join <name> [level]") else when (words[0]) {
                "tab" -> out("[tab] " + dispatcher.suggest(arg.removePrefix("/"), class_2168(server, p)).joinToString(" "))
                "inv" -> inventory(p)
                "party" -> (0 until 6).forEach { i -> Cobblemon.storage.getParty(p).get(i)?.let { out("[party] ${i + 1}. ${describe(it)}") } }
                "pc" -> Cobblemon.storage.getPC(p).boxes.forEachIndexed { b, box ->
                    box.nonEmptySlots.forEach { (s, it) -> out("[pc] box ${b + 1} slot ${s + 1}. ${describe(it)}") }
                }
                "creative" -> class_7923.field_44687.values.forEach { g ->
                    out("[creative] ${g.displayName.getString()} (icon ${itemId(g.icon().item)}): " + g.items().joinToString(" ") { itemId(it) })
                }
                "screen", "hover", "click", "scroll", "type", "key" -> screenInput(p, words[0], arg)
                else -> if (text.startsWith("/")) command(p, text.trimEnd().substring(1)) else out("Unknown input: $text")
            }
        }
    }

    /** A chat command: the chat screen takes the place of any open screen, then the command runs. */
    fun command(p: class_3222, command: String) {
        ClientPlayNetworking.runAs(p.client) { p.client.method_1507(null) }
        val source = class_2168(server, p)
        try {
            dispatcher.execute(command, source)
        } catch (e: CommandSyntaxException) {
            source.method_9213(class_2561.method_43470(e.rawMessage))
            e.context()?.let { source.method_9213(class_2561.method_43470(it)) }
        }
    }

    private fun itemId(item: class_1792) = class_7923.field_41178.idOf(item).toString()

    private fun inventory(p: class_3222) {
        val inv = p.method_31548()
        for (i in 0 until inv.method_5439()) {
            val s = inv.method_5438(i)
            if (s.isEmpty) continue
            val tooltip = mutableListOf<class_2561>()
            s.item.method_7851(s, class_1792.class_9635.DEFAULT, tooltip, class_1836.BASIC)
            out("[inv] slot $i: ${s.count}x ${itemId(s.item)}" + tooltip.joinToString("") { " | ${it.getString()}" })
        }
    }

    private fun describe(p: Pokemon): String {
        fun stats(v: Pokemon.StatValues) = Stats.entries.joinToString(",") { "${it.showdownId}=${v.getOrDefault(it)}" }
        return "${p.species.name} [${p.form.name}] Lv.${p.level} uuid=${p.uuid} IVs ${stats(p.ivs)} EVs ${stats(p.evs)} " +
            "ability=${p.ability.name} moves=${p.moveSet.moves.joinToString(",") { it.template.name }} " +
            "benched=${p.benchedMoves.joinToString(",") { it.moveTemplate.name }} shiny=${p.shiny} " +
            "scale=${p.scaleModifier} marks=${p.marks.joinToString(",")} active=${p.activeMark} hp=${p.currentHealth}/${p.maxHealth}"
    }

    /** Renders the player's open screen at the mouse and returns what it drew. */
    fun render(p: class_3222): List<String> {
        val screen = p.client.field_1755 ?: return emptyList()
        val ctx = class_332()
        ClientPlayNetworking.runAs(p.client) { screen.method_25394(ctx, mouseX, mouseY, 0f) }
        return ctx.drawn
    }

    private fun screenInput(p: class_3222, what: String, arg: String) {
        val screen = p.client.field_1755 ?: return out("[screen] no screen is open")
        val n = arg.split(' ').mapNotNull { it.toIntOrNull() }
        if (what in listOf("hover", "click")) {
            if (n.size < 2) return out("$what <x> <y>")
            mouseX = n[0]; mouseY = n[1]
        }
        val drawn = render(p)
        ClientPlayNetworking.runAs(p.client) {
            when (what) {
                "screen" -> drawn.forEach { out("[screen] $it") }
                "hover" -> out("[screen] " + (drawn.lastOrNull { it.startsWith("tooltip") } ?: "no tooltip"))
                "click" -> screen.method_25402(mouseX.toDouble(), mouseY.toDouble(), 0)
                "scroll" -> screen.method_25401(mouseX.toDouble(), mouseY.toDouble(), 0.0, n.firstOrNull()?.toDouble() ?: 0.0)
                "type" -> arg.forEach { screen.method_25400(it, 0) }
                "key" -> screen.method_25404(n.firstOrNull() ?: return@runAs out("key <code>"), 0, 0)
            }
        }
    }

    /** The game's /give and /tp, and Cobblemon's /givepokemon. */
    private fun registerGameCommands() {
        fun say(ctx: CommandContext<class_2168>, text: String): Int {
            ctx.source.method_9226({ class_2561.method_43470(text) }, false); return 1
        }
        fun give(ctx: CommandContext<class_2168>, count: Int): Int {
            val target = class_2186.method_9315(ctx, "player")
            val id = class_2960.method_60654(StringArgumentType.getString(ctx, "item"))
            val item = class_7923.field_41178.method_10223(id)
            if (item === class_7923.AIR) throw CommandSyntaxException("Unknown item '$id'")
            // What does not fit is lost and left out of the message, whereas the game's /give
            // drops the rest at the player.
            val left = target.method_31548().insert(class_1799(item, count))
            return say(ctx, "Gave ${count - left} [$id] to ${target.method_7334().name}")
        }
        dispatcher.register(class_2170.method_9247("give").requires { it.method_9259(2) }
            .then(class_2170.method_9244("player", class_2186.method_9305())
                .then(class_2170.method_9244("item", StringArgumentType.word())
                    .executes { give(it, 1) }
                    .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 6400))
                        .executes { give(it, IntegerArgumentType.getInteger(it, "count")) }))))

        fun tp(ctx: CommandContext<class_2168>, dimension: String?): Int {
            val p = ctx.source.method_9207()
            val pos: class_2338 = class_2262.method_48299(ctx, "location")
            // The optional dimension word is not part of the game's /tp, which keeps the player's
            // own dimension.
            if (dimension != null) p.world = server.worlds[class_2960.method_60654(dimension)]
                ?: throw CommandSyntaxException("Unknown dimension '$dimension'")
            p.pos = pos
            return say(ctx, "Teleported ${p.method_7334().name} to ${pos.x}, ${pos.y}, ${pos.z} in ${p.world.method_27983().method_29177()}")
        }
        dispatcher.register(class_2170.method_9247("tp").requires { it.method_9259(2) }
            .then(class_2170.method_9244("location", class_2262.method_9698())
                .executes { tp(it, null) }
                .then(class_2170.method_9244("dimension", StringArgumentType.word())
                    .executes { tp(it, StringArgumentType.getString(it, "dimension")) })))

        dispatcher.register(class_2170.method_9247("givepokemon").requires { it.method_9259(2) }
            .then(class_2170.method_9244("properties", StringArgumentType.greedyString()).executes { ctx ->
                val p = ctx.source.method_9207()
                val pokemon = try {
                    PokemonProperties.parse(StringArgumentType.getString(ctx, "properties")).create()
                } catch (e: IllegalArgumentException) { throw CommandSyntaxException(e.message ?: "Invalid properties") }
                val where = if (Cobblemon.storage.getParty(p).add(pokemon)) "party"
                    else if (Cobblemon.storage.getPC(p).add(pokemon)) "PC" else throw CommandSyntaxException("No room")
                say(ctx, "Gave ${pokemon.species.name} to ${p.method_7334().name} ($where)")
            }))
    }
}

/** Starts a server on a run directory and joins a first player; each console line is then that player's input. */
fun main(args: Array<String>) {
    fun opt(name: String, default: String) = args.indexOf(name).let { if (it >= 0 && it + 1 < args.size) args[it + 1] else default }
    val host = Host(Path.of(opt("--run", "run")))
    host.start()
    host.join(opt("--player", "Player"), opt("--op", "4").toInt())

    val lines = LinkedBlockingQueue<String>()
    val end = "\u0000end"
    Thread {
        System.`in`.bufferedReader().forEachLine { lines.put(it) }
        lines.put(end)
    }.apply { isDaemon = true }.start()
    var next = System.nanoTime()
    while (true) {
        val line = lines.poll(maxOf(0, next - System.nanoTime()), TimeUnit.NANOSECONDS)
        if (line == null) { host.tick(); next += 50_000_000; continue }
        if (line == end || line.trim() == "stop") break
        try { host.line(line) } catch (e: Exception) { host.out("[error] $e") }
        // A wait has ticked on its own; the ticks it covered are not made up.
        next = maxOf(next, System.nanoTime())
    }
    host.stop()
}
