/*
 * Decides whether a player may clone, turns their inventory items, unlock records and enabled
 * augments into a clone specification, and queues it as a timed job in the per-player state from
 * PlayerStateStore. Item checks all go through countOf, which avail and fuelFor build on; start
 * validates every input first, then unlocks permanent items, consumes single-use ones and appends
 * a JobData. Jobs are delivered later by tick for online players or by deliverOnJoin, both through
 * deliverReady, which removes a job only once the Pokémon was created and handed over. Admin
 * helpers shift, cancel or clear jobs, and each state change is followed by PlayerStateStore.save.
 */
package diax.apscloning

import java.util.Locale
import java.util.UUID

import kotlin.math.floor
import kotlin.math.pow
import kotlin.random.Random

import net.minecraft.class_124
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

/** All cloning rules: region gate, item/unlock accounting, cost, duration, odds, jobs. */
object CloneEngine {

    // ── Region ──────────────────────────────────────────────────────────────

    fun inRegion(player: class_3222): Boolean {
        // Players pass when the region check is off or when they meet the configured admin
        // permission level; everyone else must be in the named dimension and inside the box.
        val r = ClonerConfig.current.region
        if (!r.enabled) return true
        if (player.method_5687(ClonerConfig.current.adminPermissionLevel)) return true
        if (player.method_51469().method_27983().method_29177().toString() != r.dimension) return false
        val p = player.method_24515()
        // minOf/maxOf let the configured corners come in either order, so minX=100 and maxX=-50
        // still give the range -50..100; all three bounds are inclusive.
        return p.method_10263() in minOf(r.minX, r.maxX)..maxOf(r.minX, r.maxX) &&
                p.method_10264() in minOf(r.minY, r.maxY)..maxOf(r.minY, r.maxY) &&
                p.method_10260() in minOf(r.minZ, r.maxZ)..maxOf(r.minZ, r.maxZ)
    }

    // ── Inventory helpers (single-use items) ────────────────────────────────

    fun countOf(player: class_3222, name: String): Int {
        // An unknown item name counts as zero, so has is false and take does nothing for it.
        val item = CloningItems.getOrNull(name) ?: return 0
        var n = 0
        val inv = player.method_31548()
        for (i in 0 until inv.method_5439()) {
            val s = inv.method_5438(i)
            // Bound permanent stacks that usable rejects are skipped, so another player's bound
            // item neither counts nor gets consumed.
            if (s.method_31574(item) && usable(s, item, player)) n += s.method_7947()
        }
        return n
    }

    /** Permanent items only count when their binding allows this player; otherwise they read as absent. */
    private fun usable(stack: class_1799, item: class_1792, player: class_3222): Boolean = when {
        (item as? KeyItem)?.permanent == true -> ItemBinding.usableBy(stack, player.method_5667())
        else -> true
    }

    fun has(player: class_3222, name: String) = countOf(player, name) > 0

    /**
     * Takes stack by stack in slot order until amount is met; if fewer matching items exist it
     * removes what it finds and returns without any signal, which is why start checks counts
     * before calling it.
     */
    fun take(player: class_3222, name: String, amount: Int = 1) {
        var left = amount
        val item = CloningItems.getOrNull(name) ?: return
        val inv = player.method_31548()
        for (i in 0 until inv.method_5439()) {
            // Checked at the top of each slot so the loop ends once the request is covered.
            if (left <= 0) return
            val s = inv.method_5438(i)
            if (s.method_31574(item) && usable(s, item, player)) {
                val d = minOf(left, s.method_7947())
                s.method_7934(d)
                left -= d
            }
        }
    }

    /** Permanent: unlocked key-item forever (used as proof for the next clone). */
    fun ownsPermanent(player: class_3222, name: String) =
        PlayerStateStore.of(player.method_5667()).unlocked.contains(name) || has(player, name)

    /**
     * Records a permanent item as unlocked only while it is actually carried, and saves only when
     * the set changed.
     */
    fun unlock(player: class_3222, name: String) {
        val d = PlayerStateStore.of(player.method_5667())
        if (name !in d.unlocked && has(player, name)) { d.unlocked.add(name); PlayerStateStore.save() }
    }

    /** Resolve what's available for a variant pair; the permanent form always wins. */
    fun avail(player: class_3222, v: Variant): Avail = when {
        // Checked first, so a player with both variants never spends the single-use one.
        ownsPermanent(player, v.permanent) -> Avail.PERMANENT
        v.single != null && has(player, v.single) -> Avail.SINGLE
        else -> Avail.NONE
    }

    // ── Fuel & catalyst selection ───────────────────────────────────────────

    /** Best available fuel item that covers the clone, or null. */
    fun fuelFor(player: class_3222, types: List<String>): Pair<String, Avail>? {
        val need = ClonerConfig.current.fuelPerClone
        // With no fuel cost configured, a nominal name for the first type is returned as
        // PERMANENT, and start then consumes nothing for fuel.
        if (need <= 0) return "fuel_${types.firstOrNull() ?: "normal"}" to Avail.PERMANENT
        // Permanent eternal fuel of the right type
        types.firstOrNull { ownsPermanent(player, "eternal_fuel_$it") }
            ?.let { return "eternal_fuel_$it" to Avail.PERMANENT }
        // Enough single fuel items of one type to cover the whole clone
        types.firstOrNull { countOf(player, "fuel_$it") >= need }
            ?.let { return "fuel_$it" to Avail.SINGLE }
        // Fuel is never combined across types: with fuelPerClone 3, two fire and two flying fuel
        // items give null.
        return null
    }

    fun catalystName(restricted: Boolean) = if (restricted) "legendary_catalyst" else "catalyst"

    fun catalystNeeded(restricted: Boolean): Int =
        if (restricted) ClonerConfig.current.legendaryCatalystPerClone
        else ClonerConfig.current.catalystPerClone

    // ── Menu actions ────────────────────────────────────────────────────────

    fun toggle(player: class_3222, key: String): Outcome {
        // Unknown keys fail before the player's state is touched.
        val aug = Augments.find(key) ?: return Outcome.Fail("Unknown augment '$key'.")
        val d = PlayerStateStore.of(player.method_5667())
        // Disabling needs no item, so an augment can always be switched off even after its item is
        // gone.
        if (key in d.toggles) {
            d.toggles.remove(key); PlayerStateStore.save()
            return Outcome.Ok("${aug.label} disabled.")
        }
        if (avail(player, aug.variant) == Avail.NONE)
            return Outcome.Fail("You need a ${aug.label} item in your inventory to enable it.")
        // Enabling with a carried permanent item also records its unlock, so later clones work
        // without carrying it.
        unlock(player, aug.variant.permanent)
        // Enabling one augment drops every key it is exclusive with before adding itself.
        d.toggles.removeAll(Augments.exclusiveWith(key).toSet())
        d.toggles.add(key)
        PlayerStateStore.save()
        return Outcome.Ok("${aug.label} enabled.")
    }

    fun select(player: class_3222, uuid: UUID): Outcome {
        val info = CobblemonBridge.find(player, uuid)
            ?: return Outcome.Fail("That Pokémon is not in your party or PC any more.")
        // Stored as a string; start parses it back and treats an unparsable value as nothing
        // selected.
        PlayerStateStore.of(player.method_5667()).selected = uuid.toString()
        PlayerStateStore.save()
        return Outcome.Ok("${info.displayName} (${info.where}) selected as the original.")
    }

    // ── Duration & odds ─────────────────────────────────────────────────────

    fun speedMultiplier(enabled: Set<String>): Double {
        // Only the first enabled tier applies.
        val tier = (1..ClonerConfig.SPEED_TIERS).firstOrNull { "speed_$it" in enabled }
        // With speed_2 and speed_3 both enabled, tier 2 wins and speedTierMultipliers[1] is used;
        // a list too short for that tier falls back to 1.0, meaning no change.
        return tier?.let { ClonerConfig.current.speedTierMultipliers.getOrNull(it - 1) } ?: 1.0
    }

    fun durationMs(enabled: Set<String>, restricted: Boolean): Long {
        val cfg = ClonerConfig.current
        // E.g. baseSeconds 600 with a 0.5 speed multiplier and restrictedTimeMultiplier 2 gives
        // 600 s, or 600000 ms, unless minSeconds is larger.
        var seconds = cfg.baseSeconds * speedMultiplier(enabled)
        if (restricted) seconds *= cfg.restrictedTimeMultiplier
        // Floor at the configured minimum.
        return (maxOf(seconds, cfg.minSeconds.toDouble()) * 1000).toLong()
    }

    fun shinyDenominator(enabled: Set<String>): Double {
        val cfg = ClonerConfig.current
        // Unlike speed tiers, every enabled booster counts.
        val boosters = (1..ClonerConfig.SHINY_BOOSTERS).count { "shiny_$it" in enabled }
        // E.g. 4096 with divisor 2 and two boosters gives 4096 / 2^2 = 1024.
        val denom = cfg.shinyOddsDenominator / cfg.shinyBoosterDivisor.pow(boosters)
        // Clamped at 1 so the odds never pass certainty; at 1 the roll in start always gives a
        // shiny.
        return maxOf(1.0, denom)
    }

    fun shinyOddsText(enabled: Set<String>): String {
        val d = shinyDenominator(enabled)
        // Whole values print without decimals (1024.0 becomes "1/1024"); others get one decimal
        // with a dot via Locale.ROOT, e.g. "1/1365.3".
        val t = if (d == floor(d)) d.toLong().toString() else "%.1f".format(Locale.ROOT, d)
        return "1/$t"
    }

    // ── Starting a clone ────────────────────────────────────────────────────

    fun start(player: class_3222): Outcome {
        val cfg = ClonerConfig.current
        val d = PlayerStateStore.of(player.method_5667())
        if (!inRegion(player)) return Outcome.Fail("You have to be at the cloning facility to do that.")

        // With parallel jobs off, the slot count is one whatever maxParallelJobs holds.
        val maxJobs = if (cfg.allowParallelJobs) cfg.maxParallelJobs else 1
        if (d.jobs.size >= maxJobs)
            return Outcome.Fail(
                if (maxJobs == 1) "The machine is already cloning something for you."
                else "All $maxJobs machine slots are busy."
            )

        // A malformed stored selection reads as no selection rather than throwing.
        val uuid = d.selected?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            ?: return Outcome.Fail("Select an original Pokémon first.")
        // Looked up again on each start, so a Pokémon released or traded since selection is caught
        // here.
        val original = CobblemonBridge.find(player, uuid)
            ?: return Outcome.Fail("The selected Pokémon is no longer in your party or PC.")

        // Validate everything before consuming anything.
        val dittoAvail = avail(player, Augments.DITTO)
        if (dittoAvail == Avail.NONE)
            return Outcome.Fail("You need a Perfected Ditto (permanent or single-use).")

        val catalyst = catalystName(original.restricted)
        val catalystNeed = catalystNeeded(original.restricted)
        if (countOf(player, catalyst) < catalystNeed)
            return Outcome.Fail(
                if (original.restricted)
                    "${original.displayName} is legendary/mythical: it needs ${catalystNeed}x Legendary Catalyst."
                else "You need ${catalystNeed}x Catalyst; each clone consumes it."
            )

        val fuel = fuelFor(player, original.types)
            ?: return Outcome.Fail(
                "No fuel. ${original.displayName} needs: ${original.types.joinToString(" or ") { "$it fuel" }}."
            )

        // Every enabled augment must currently resolve to an item (so it isn't lost).
        val singlesToConsume = mutableListOf<String>()
        // Iterates over a copy of the toggles; keys Augments.find no longer knows are skipped
        // rather than failing the clone.
        for (key in d.toggles.toList()) {
            val aug = Augments.find(key) ?: continue
            when (avail(player, aug.variant)) {
                Avail.NONE ->
                    return Outcome.Fail("${aug.label} is enabled but missing from your inventory. Disable it or get the item.")
                // Single-use augment items are only collected here and removed later with the
                // other inputs, after all checks passed.
                Avail.SINGLE -> aug.variant.single?.let { singlesToConsume.add(it) }
                Avail.PERMANENT -> {}
            }
        }

        // ── Build the spec ──────────────────────────────────────────────────
        val en = d.toggles
        // A max-IV toggle outranks a min-IV toggle for the same stat; stats with neither get a
        // random value between weakIvMin and weakIvMax.
        val ivs: Map<String, Int> = StatKey.entries.associate { s ->
            s.id to when {
                "iv_${s.id}" in en -> cfg.ivMaxValue
                "ivmin_${s.id}" in en -> cfg.ivMinValue
                else -> CobblemonBridge.randomIv(cfg.weakIvMin, cfg.weakIvMax)
            }
        }
        // EVs are copied only when ev_copy is enabled; stats missing from the original read as 0.
        val evs: Map<String, Int> = StatKey.entries.associate { s ->
            s.id to (if ("ev_copy" in en) original.evs[s.id] ?: 0 else 0)
        }
        // Only the first enabled ability augment in Augments.all order is used; its key minus the
        // "ability_" prefix becomes the ability mode.
        val abilityId = Augments.all.firstOrNull { it.group == Augments.ABILITY_GROUP && it.key in en }
            ?.key?.removePrefix("ability_")
        // Always four slots; a slot holds null when its move toggle is off or the original has
        // fewer moves.
        val moves = (1..4).map { i -> if ("move_$i" in en) original.moves.getOrNull(i - 1) else null }
        // The shiny outcome is fixed now and stored in the spec, not rolled at delivery.
        val shiny = Random.nextDouble() < 1.0 / shinyDenominator(en)
        // The first enabled gene in Genes.all order picks a random one of its marks; a gene with
        // no marks yields no mark.
        val markId = Genes.all.firstOrNull { "gene_${it.key}" in en }?.let {
            if (it.marks.isEmpty()) null else it.marks.random().id
        }
        // The first enabled size tier picks the scale; without one the scale stays unset.
        val sizeIndex = Augments.SIZE_NAMES.indexOfFirst { "size_$it" in en }
        // A size index beyond the sizeScales list also leaves the scale null.
        val scale = if (sizeIndex >= 0) cfg.sizeScales.getOrNull(sizeIndex)?.toFloat() else null
        val eggMoves = "egg_moves" in en

        val spec = CloneSpec(
            species = original.cloneSpecies,
            form = original.cloneForm,
            displayName = original.cloneName,
            level = cfg.cloneLevel,
            ivs = ivs, evs = evs,
            abilityMode = abilityId, moves = moves,
            shiny = shiny, mark = markId, scale = scale, eggMoves = eggMoves,
        )

        // ── Commit: consume inputs ──────────────────────────────────────────
        if (dittoAvail == Avail.PERMANENT) unlock(player, Augments.DITTO.permanent)
        // A permanent fuel is recorded as unlocked; only single fuel items are actually consumed
        // below.
        if (fuel.second == Avail.PERMANENT) unlock(player, fuel.first)
        for (key in en) {
            val aug = Augments.find(key) ?: continue
            // Availability is resolved again here, so any enabled permanent augment item currently
            // carried gets its unlock recorded.
            if (avail(player, aug.variant) == Avail.PERMANENT) unlock(player, aug.variant.permanent)
        }
        take(player, catalyst, catalystNeed)
        if (fuel.second == Avail.SINGLE) take(player, fuel.first, cfg.fuelPerClone)
        if (dittoAvail == Avail.SINGLE) Augments.DITTO.single?.let { take(player, it) }
        for (name in singlesToConsume) take(player, name)
        // Egg moves are unlocked on the original Pokémon immediately, not when the clone arrives.
        if (spec.eggMoves) CobblemonBridge.unlockEggMoves(player, uuid)

        val durationMs = durationMs(en, original.restricted)
        val now = System.currentTimeMillis()
        // The job stores start and ready times in wall-clock milliseconds, so deliverReady
        // compares them against System.currentTimeMillis.
        d.jobs.add(JobData(now, now + durationMs, spec))
        PlayerStateStore.save()

        return Outcome.Ok(
            "Cloning ${original.cloneName} (from ${original.displayName}) started. " +
                    "Ready in ${formatTime(durationMs)}."
        )
    }

    // ── Completion ──────────────────────────────────────────────────────────

    /** Deliver finished jobs for everyone online. Returns players who got something. */
    fun tick(server: MinecraftServer): List<class_3222> {
        val now = System.currentTimeMillis()
        val delivered = mutableListOf<class_3222>()
        for ((uuid, data) in PlayerStateStore.allWithJobs()) {
            // Offline players are skipped; their finished jobs wait for deliverOnJoin.
            val player = server.method_3760().method_14602(uuid) ?: continue
            if (deliverReady(player, data, now)) delivered.add(player)
        }
        return delivered
    }

    /** Deliver any jobs that finished while the player was offline. */
    fun deliverOnJoin(player: class_3222) {
        val d = PlayerStateStore.of(player.method_5667())
        deliverReady(player, d, System.currentTimeMillis())
    }

    private fun deliverReady(player: class_3222, data: PlayerData, now: Long): Boolean {
        // Filtered into a separate list, so removing from data.jobs inside the loop doesn't
        // disturb the iteration.
        val ready = data.jobs.filter { it.readyAtMs <= now }
        if (ready.isEmpty()) return false
        var any = false
        for (job in ready) {
            val pokemon = CobblemonBridge.create(job.spec)
            // A failed creation leaves the job queued, so the player gets this message again on
            // every later pass.
            if (pokemon == null) {
                player.method_7353(
                    class_2561.method_43470("[Cloning] Could not create the clone (species ${job.spec.species} no longer exists?). Contact an admin.")
                        .method_27692(class_124.field_1061),
                    false
                )
                continue
            }
            val where = CobblemonBridge.give(player, pokemon)
            if (where == null) {
                player.method_7353(
                    class_2561.method_43470("[Cloning] Your party and PC are full. Your ${job.spec.displayName} clone waits until there is room.")
                        .method_27692(class_124.field_1061),
                    false
                )
                // Like a failed creation, the job stays queued and is retried on every later pass.
                continue
            }
            // Removed only after give succeeded, so a clone is never lost between creation and
            // handover.
            data.jobs.remove(job)
            any = true
            player.method_7353(
                class_2561.method_43470(
                    "[Cloning] Your ${if (job.spec.shiny) "SHINY " else ""}${job.spec.displayName} clone is ready! It was sent to your $where."
                ).method_27692(if (job.spec.shiny) class_124.field_1065 else class_124.field_1060),
                false
            )
        }
        // Saves only when a job was actually delivered.
        if (any) PlayerStateStore.save()
        return any
    }

    // ── Admin shortcuts ─────────────────────────────────────────────────────

    /** Bring all of a player's jobs `seconds` closer to completion (null = complete now). */
    fun skip(player: class_3222, seconds: Long?): Int {
        val data = PlayerStateStore.of(player.method_5667())
        // Counts jobs before delivery, so the return value is the number of jobs shifted, not the
        // number delivered.
        val n = data.jobs.size
        if (n > 0) {
            shift(data, seconds)
            // Offline players are not handled here; the shifted times are saved and delivery
            // follows on join or a later tick.
            deliverReady(player, data, System.currentTimeMillis())
            PlayerStateStore.save()
        }
        return n
    }

    fun skipAll(server: MinecraftServer, seconds: Long?): Int {
        var total = 0
        for ((uuid, data) in PlayerStateStore.allWithJobs()) {
            // The total counts jobs of offline players too, which are shifted but left queued.
            total += data.jobs.size
            shift(data, seconds)
            val player = server.method_3760().method_14602(uuid)
            // Measured after the shift, which stamps skipped jobs with its own current time.
            if (player != null && deliverReady(player, data, System.currentTimeMillis())) MachineGui.refresh(player)
        }
        PlayerStateStore.save()
        return total
    }

    /**
     * Null makes every job ready at this instant; a number moves each ready time earlier, e.g.
     * seconds 60 turns a job due at T into one due at T - 60000 ms.
     */
    private fun shift(data: PlayerData, seconds: Long?) {
        val now = System.currentTimeMillis()
        for (i in data.jobs.indices) {
            val j = data.jobs[i]
            data.jobs[i] = j.copy(
                readyAtMs = if (seconds == null) now else j.readyAtMs - seconds * 1000
            )
        }
    }

    /**
     * Only empties the queue; nothing here gives back the items consumed when the jobs started.
     */
    fun cancel(uuid: UUID): Int {
        val d = PlayerStateStore.of(uuid)
        val n = d.jobs.size
        d.jobs.clear()
        PlayerStateStore.save()
        return n
    }

    /**
     * Clears jobs, toggles and selection but leaves the unlocked set, so permanent unlocks survive
     * a reset.
     */
    fun reset(uuid: UUID) {
        val d = PlayerStateStore.of(uuid)
        d.jobs.clear(); d.toggles.clear(); d.selected = null
        PlayerStateStore.save()
    }

    fun formatTime(ms: Long): String {
        // Negative input shows as 0:00; minutes are not wrapped into hours, e.g. 3725000 ms gives
        // "62:05".
        val s = (ms / 1000).coerceAtLeast(0)
        return "%d:%02d".format(s / 60, s % 60)
    }
}
