/*
 * Runs the server side of the cloning machine screen: the client sends string actions, and the
 * server answers with a complete StatePayload that the screen renders. registerNetworking routes
 * each incoming action to handle. handle either changes the per-player open, page and query
 * entries or delegates to CloneEngine. Every reply, including errors, goes through send, which
 * rebuilds the whole state from config, PlayerStateStore, CobblemonBridge and CloneEngine. Opening
 * the screen creates all three per-player entries and closing it removes them.
 */
package diax.apscloning

import diax.apscloning.net.ActionPayload
import diax.apscloning.net.AugmentView
import diax.apscloning.net.JobView
import diax.apscloning.net.PokeEntry
import diax.apscloning.net.StatePayload
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_3222

/**
 * The cloning machine GUI:
 * - [StatePayload] carries the full state needed to render the screen (S2C);
 * - [ActionPayload] carries a player action (C2S).
 * Search and paging are handled on the server, which re-sends the state.
 */
object MachineGui {

    /**
     * Number of entries per page; the page count and the list slice in buildState are both derived
     * from it.
     */
    private const val PAGE_SIZE = 8

    /**
     * Holds the ids of players whose screen is open; handle ignores most actions from players not
     * listed here, and refresh only sends to listed players.
     */
    private val open = mutableSetOf<UUID>()
    /**
     * Page index and search text per player, reset on open and removed on close; a stored page may
     * be out of range until buildState clamps it.
     */
    private val pages = mutableMapOf<UUID, Int>()
    private val queries = mutableMapOf<UUID, String>()

    /**
     * Registers both payload types before any state is sent, then sends every incoming action to
     * handle with the sending player.
     */
    fun registerNetworking() {
        PayloadTypeRegistry.playS2C().register(StatePayload.ID, StatePayload.CODEC)
        PayloadTypeRegistry.playC2S().register(ActionPayload.ID, ActionPayload.CODEC)
        ServerPlayNetworking.registerGlobalReceiver(ActionPayload.ID) { p, ctx ->
            handle(ctx.player(), p.type, p.arg)
        }
    }

    fun isOpen(uuid: UUID) = uuid in open

    /** Opens only inside the cloning-facility region. */
    fun openFor(player: class_3222) {
        // The region check happens before anything is recorded, so a refused open leaves all three
        // maps untouched.
        if (!CloneEngine.inRegion(player)) {
            player.method_7353(
                class_2561.method_43470("[Cloning] You have to be at the cloning facility to use the machine.")
                    .method_27692(class_124.field_1061),
                false
            )
            return
        }
        // Opening again while already open resets the page to 0 and clears the search.
        open.add(player.method_5667()); pages[player.method_5667()] = 0; queries[player.method_5667()] = ""
        send(player, openScreen = true)
    }

    /* ---------------- C2S dispatch ---------------- */

    private fun handle(p: class_3222, type: String, arg: String) {
        // close and open are checked before the open-set test, so they work whether or not the
        // screen is open.
        if (type == "close") { open.remove(p.method_5667()); pages.remove(p.method_5667()); queries.remove(p.method_5667()); return }
        if (type == "open") { openFor(p); return }
        if (p.method_5667() !in open) return
        // Leaving the region does not close the screen; each later action gets an error reply
        // until the player returns.
        if (!CloneEngine.inRegion(p)) { send(p, message = "You left the cloning facility.", error = true); return }
        // search keeps at most 32 characters and jumps to page 0; page takes any integer,
        // non-numeric becomes 0, and buildState clamps it later, e.g. page 99 with 20 results
        // shows page 2.
        when (type) {
            "search" -> { queries[p.method_5667()] = arg.take(32); pages[p.method_5667()] = 0; send(p) }
            "page" -> { pages[p.method_5667()] = arg.toIntOrNull() ?: 0; send(p) }
            "select" -> {
                // A malformed id becomes a Fail reply rather than an exception.
                val uuid = runCatching { UUID.fromString(arg) }.getOrNull()
                val r = if (uuid == null) Outcome.Fail("Invalid selection.") else CloneEngine.select(p, uuid)
                when (r) { is Outcome.Ok -> send(p, message = r.message); is Outcome.Fail -> send(p, message = r.reason, error = true) }
            }
            "toggle" -> {
                val r = CloneEngine.toggle(p, arg)
                when (r) { is Outcome.Ok -> send(p, message = r.message); is Outcome.Fail -> send(p, message = r.reason, error = true) }
            }
            "start" -> {
                val r = CloneEngine.start(p)
                // Any other action type matches no branch and gets no reply.
                when (r) { is Outcome.Ok -> send(p, message = r.message); is Outcome.Fail -> send(p, message = r.reason, error = true) }
            }
        }
    }

    /** Re-syncs the state if the player has the machine open. */
    fun refresh(p: class_3222) { if (p.method_5667() in open) send(p) }

    /* ---------------- state -> payload ---------------- */

    fun send(p: class_3222, openScreen: Boolean = false, message: String = "", error: Boolean = false) {
        ServerPlayNetworking.send(p, buildState(p, openScreen, message, error))
    }

    /**
     * Converts bridge info to the wire entry, with the uuid sent as a string.
     */
    private fun entry(i: CobblemonBridge.Info) = PokeEntry(
        i.uuid.toString(), i.displayName, i.form, i.level, i.types, i.where, i.restricted, i.cloneName
    )

    private fun buildState(p: class_3222, openScreen: Boolean, message: String, error: Boolean): StatePayload {
        val cfg = ClonerConfig.current
        val st = PlayerStateStore.of(p.method_5667())
        val now = System.currentTimeMillis()

        // Source PC, after searching.
        val query = queries[p.method_5667()] ?: ""
        val all = CobblemonBridge.listAll(p, query)
        // Ceiling division with at least one page, e.g. 17 results give (17+7)/8 = 3 pages, and 0
        // results give 1.
        val pageCount = max(1, (all.size + PAGE_SIZE - 1) / PAGE_SIZE)
        // The clamped page is written back so the stored index stays valid.
        val pg = (pages[p.method_5667()] ?: 0).coerceIn(0, pageCount - 1).also { pages[p.method_5667()] = it }

        // A stored selection that fails to parse or is not found is treated as no selection and
        // not restricted.
        val selInfo = st.selected?.let { runCatching { UUID.fromString(it) }.getOrNull()?.let { id -> CobblemonBridge.find(p, id) } }
        val restricted = selInfo?.restricted ?: false

        // Augments + resource snapshot.
        val ditto = CloneEngine.avail(p, Augments.DITTO)
        // Shows the single-use icon when that is what is available, falling back to the permanent
        // icon if the variant has none.
        val dittoIcon = if (ditto == Avail.SINGLE) (Augments.DITTO.single ?: Augments.DITTO.permanent) else Augments.DITTO.permanent
        val catalystIcon = CloneEngine.catalystName(restricted)
        val types = selInfo?.types ?: listOf("normal")
        val fuel = CloneEngine.fuelFor(p, types)
        // When fuelFor gives null, the icon name comes from the first type, e.g. fuel_normal with
        // nothing selected, and availability is sent as NONE.
        val fuelIcon = fuel?.first ?: "fuel_${types.first()}"

        val augmentViews = Augments.all.map { a ->
            val av = CloneEngine.avail(p, a.variant)
            val ic = if (av == Avail.SINGLE) (a.variant.single ?: a.variant.permanent) else a.variant.permanent
            val label = when {
                a.group == Augments.SPEED_GROUP -> {
                    // The tier number comes from the key, so speed_3 picks multiplier index 2; an
                    // unparsable suffix or a missing tier falls back to 1.0.
                    val n = a.key.removePrefix("speed_").toIntOrNull() ?: 1
                    val mult = cfg.speedTierMultipliers.getOrElse(n - 1) { 1.0 }
                    "${a.label} (x${"%.2f".format(Locale.ROOT, mult)} time)"
                }
                a.group == Augments.SIZE_GROUP -> {
                    // A key matching no size name gives index -1, which makes getOrElse return
                    // 1.0.
                    val scale = cfg.sizeScales.getOrElse(Augments.SIZE_NAMES.indexOfFirst { n -> "size_$n" == a.key }) { 1.0 }
                    "${a.label} (scale x${"%.2f".format(Locale.ROOT, scale)})"
                }
                else -> a.label
            }
            AugmentView(a.key, label, ic, av.code, a.key in st.toggles)
        }

        // Remaining time is clamped at zero once a job is due; the total is readyAt minus
        // startedAt.
        val jobs = st.jobs.map { j ->
            JobView(j.spec.displayName, (j.readyAtMs - now).coerceAtLeast(0L), j.readyAtMs - j.startedAtMs)
        }

        // The page slice skips pg*8 entries, e.g. page 2 shows results 16 to 23.
        return StatePayload(
            openScreen,
            selInfo?.let { entry(it) },
            selInfo?.cloneName ?: "",
            restricted,
            dittoIcon, ditto.code,
            catalystIcon, CloneEngine.countOf(p, catalystIcon),
            CloneEngine.catalystNeeded(restricted),
            fuelIcon, fuel?.second?.code ?: Avail.NONE.code,
            cfg.fuelPerClone,
            augmentViews,
            jobs,
            CloneEngine.durationMs(st.toggles, restricted),
            CloneEngine.shinyOddsText(st.toggles),
            query,
            pg,
            pageCount,
            all.size,
            all.drop(pg * PAGE_SIZE).take(PAGE_SIZE).map { entry(it) },
            message,
            error
        )
    }
}
