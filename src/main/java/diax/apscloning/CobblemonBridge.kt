package diax.apscloning

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.moves.MoveTemplate
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import kotlin.random.Random
import net.minecraft.class_2960
import net.minecraft.class_3222
import java.util.UUID

/**
 * All interaction with the Cobblemon API lives here.
 */
object CobblemonBridge {

    /** Snapshot of a Pokemon for listing: careful not to hold live references. */
    data class Info(
        val uuid: UUID,
        val species: String,        // e.g. cobblemon:charizard
        val form: String,           // form name
        val displayName: String,
        val level: Int,
        val types: List<String>,
        val evs: Map<String, Int>,
        val moves: List<String>,
        val where: String,          // "Party 2", "Box 1-4", or "Party"/"PC"
        val restricted: Boolean,    // has a restricted label
        val cloneSpecies: String,   // species after the base-stage option
        val cloneForm: String,      // form that would actually be cloned
        val cloneName: String,      // its display name
    )

    /** Maps a config stat key to Cobblemon's stat. */
    private fun stat(k: StatKey): Stats = when (k) {
        StatKey.HP -> Stats.HP
        StatKey.ATK -> Stats.ATTACK
        StatKey.DEF -> Stats.DEFENCE
        StatKey.SPA -> Stats.SPECIAL_ATTACK
        StatKey.SPD -> Stats.SPECIAL_DEFENCE
        StatKey.SPE -> Stats.SPEED
    }

    /**
     * Walks an evolution line back to its first stage.
     * Capped at eight steps.
     */
    private fun baseOf(p: Pokemon): Pair<Species, FormData> {
        var s = p.species
        var f = p.form
        var guard = 0
        // At most eight pre-evolution steps are followed, so a chain that loops back on itself
        // still ends; a Pokemon with no pre-evolution returns its own species and form.
        while (guard++ < 8) {
            val pre = s.preEvolution ?: break
            s = pre.species
            f = pre.form
        }
        return s to f
    }

    /**
     * Whether the Pokemon or its base stage carries one of the configured
     * restricted labels.
     */
    private fun isRestricted(p: Pokemon, base: Species): Boolean {
        val wanted = ClonerConfig.current.restrictedLabels
            .map { it.lowercase() }.toSet()
        // An empty configured list marks nothing as restricted. Both sides are lowercased, so
        // label matching ignores case.
        if (wanted.isEmpty()) return false
        val labels = (p.species.labels + p.form.labels + base.labels).map { it.lowercase() }
        return labels.any { it in wanted }
    }

    private fun snapshot(p: Pokemon, where: String): Info {
        // With the base-stage option off, the clone target is the Pokemon's own species and form.
        val (base, baseForm) = if (ClonerConfig.current.useBaseStage) baseOf(p) else p.species to p.form
        return Info(
            uuid = p.uuid,
            species = p.species.resourceIdentifier.toString(),
            form = p.form.name,
            displayName = p.species.name,
            level = p.level,
            types = p.types.map { it.name.lowercase() },
            evs = StatKey.entries.associate { it.id to p.evs.getOrDefault(stat(it)) },
            moves = p.moveSet.moves.map { it.template.name },
            where = where,
            restricted = isRestricted(p, base),
            cloneSpecies = base.resourceIdentifier.toString(),
            cloneForm = baseForm.name,
            cloneName = base.name,
        )
    }

    /**
     * Restricted entries get the extra words so a search for "legendary" or "mythical" finds them
     * whatever their actual label is.
     */
    private fun haystack(i: Info): String =
        (i.displayName + " " + i.form + " " + i.cloneName + " " +
        i.types.joinToString(" ") + " " + i.where + " " +
        (if (i.restricted) "legendary mythical restricted" else "")).lowercase()

    /** Every Pokemon in the player's party and PC, filtered on the query. */
    fun listAll(player: class_3222, query: String = ""): List<Info> {
        val all = mutableListOf<Info>()
        val party = Cobblemon.storage.getParty(player)
        for (i in 0 until 6) party.get(i)?.let { all += snapshot(it, "Party ${i + 1}") }

        val pc = Cobblemon.storage.getPC(player)
        pc.boxes.forEachIndexed { b, box ->
            box.nonEmptySlots.entries.sortedBy { it.key }.forEach { (s, p) ->
                all += snapshot(p, "Box ${b + 1}-${s + 1}")
            }
        }
        // Space-separated terms, all of which must match.
        // The haystack covers name, form, clone target, types, location and labels.
        val terms = query.trim().lowercase().split(' ').filter { it.isNotEmpty() }
        // An empty or all-space query returns everything. Only single spaces separate terms, so a
        // tab stays inside a term.
        if (terms.isEmpty()) return all
        // Terms are substring matches in any order, so "char fire" matches a listing containing
        // "charizard" and "fire".
        return all.filter { haystack(it).let { h -> terms.all { t -> t in h } } }
    }

    fun find(player: class_3222, uuid: UUID): Info? {
        val party = Cobblemon.storage.getParty(player).get(uuid)
        if (party != null) return snapshot(party, "Party")
        val pc = Cobblemon.storage.getPC(player).get(uuid)
        if (pc != null) return snapshot(pc, "PC")
        return null
    }

    /** UUID of the party Pokemon at a zero-based slot, or null if that slot is empty. */
    fun partyUuid(player: class_3222, slot0: Int): UUID? =
        Cobblemon.storage.getParty(player).get(slot0)?.uuid

    /**
     * Builds a fresh Pokemon from a clone spec.
     */
    fun create(spec: CloneSpec): Pokemon? {
        val speciesId = class_2960.method_60654(spec.species)
        val species = PokemonSpecies.getByIdentifier(speciesId) ?: return null

        val p = PokemonProperties.parse("${species.resourceIdentifier.method_12832()} level=${spec.level}").create()

        // Pin the requested form.
        species.forms.find { it.name == spec.form }?.let { p.form = it }

        // initializeMoveset fills the four slots; overridden by setMove below.
        p.initializeMoveset()

        p.shiny = spec.shiny

        for (k in StatKey.entries) {
            val s = stat(k)
            // Stats missing from the spec get 0 for both IV and EV.
            p.setIV(s, spec.ivs[k.id] ?: 0)
            p.setEV(s, spec.evs[k.id] ?: 0)
        }

        // Must follow the form pin, since it reads abilities from the current form.
        applyAbility(p, spec.abilityMode)

        // Requested moves by slot; unknown names are skipped.
        spec.moves.forEachIndexed { idx, moveName ->
            if (moveName != null) Moves.getByName(moveName)?.let { p.moveSet.setMove(idx, it.create()) }
        }

        // Optional size override.
        spec.scale?.let { p.scaleModifier = it }
        // Optional mark, by identifier.
        spec.mark?.let { giveMark(p, it) }

        // Egg moves are appended to the benched moves.
        if (spec.eggMoves) unlockEggMoves(p)

        // Done last so current HP matches the maximum after level, IVs and EVs are final.
        p.heal()
        return p
    }

    /**
     * Egg moves from the form's learnset, read by reflection; empty on any failure.
     */
    private fun eggMovesOf(form: FormData): List<MoveTemplate> = runCatching {
        val learnset = form.javaClass.getMethod("getMoves").invoke(form)
        (learnset.javaClass.getMethod("getEggMoves").invoke(learnset) as Collection<*>)
            .filterIsInstance<MoveTemplate>()
    }.getOrElse { emptyList() }

    /**
     * Adds every egg move along the pre-evolution chain that the Pokemon does
     * not already know, as benched moves.
     * Returns how many were added.
     */
    private fun unlockEggMoves(p: Pokemon): Int = try {
        val candidates = mutableMapOf<String, MoveTemplate>()
        var s = p.species
        var f = p.form
        var guard = 0
        // The current form is read before the guard check, so up to nine forms are read: the
        // Pokemon's own plus eight pre-evolutions. putIfAbsent keeps the first template seen per
        // name, so later stages win over earlier ones.
        while (true) {
            eggMovesOf(f).forEach { candidates.putIfAbsent(it.name, it) }
            if (guard++ >= 8) break
            val pre = s.preEvolution ?: break
            s = pre.species
            f = pre.form
        }
        // Also the matching form of the base species.
        s.forms.forEach { form ->
            if (form.name == f.name) eggMovesOf(form).forEach { candidates.putIfAbsent(it.name, it) }
        }
        // And the base species' default form.
        s.forms.firstOrNull()?.let { base -> eggMovesOf(base).forEach { candidates.putIfAbsent(it.name, it) } }

        val bench = p.javaClass.getMethod("getBenchedMoves").invoke(p)
        // Moves already known or benched are never added twice; bench entries whose template
        // cannot be read are ignored.
        val known = p.moveSet.moves.map { it.template.name }.toHashSet()
        (bench as? Iterable<*>)?.forEach { b ->
            runCatching {
                (b!!.javaClass.getMethod("getMoveTemplate").invoke(b) as MoveTemplate).name
            }.getOrNull()?.let { known.add(it) }
        }
        val benchedCls = Class.forName("com.cobblemon.mod.common.api.moves.BenchedMove")
        val benchedCtor = benchedCls.constructors.first { it.parameterCount == 2 }
        val add = bench!!.javaClass.methods.first { it.name == "add" && it.parameterCount == 1 }

        var added = 0
        candidates.values.filter { it.name !in known }.forEach { template ->
            add.invoke(bench, benchedCtor.newInstance(template, 0))
            added++
        }
        added
    } catch (e: Exception) {
        ApsCloning.logger.warn("Could not unlock egg moves: {}", e.toString())
        0
    }

    /** Unlocks egg moves for a Pokemon in the player's party or PC; 0 if not found. */
    fun unlockEggMoves(player: class_3222, uuid: UUID): Int {
        val pokemon = Cobblemon.storage.getParty(player).get(uuid)
            ?: Cobblemon.storage.getPC(player).get(uuid)
            ?: return 0
        return unlockEggMoves(pokemon)
    }

    /**
     * Gives the Pokemon a Cobblemon mark by reflection: look the mark up by
     * identifier, then exchangeMark(mark, true) to add it.
     */
    private fun giveMark(p: Pokemon, id: String): Boolean = try {
        val marks = Class.forName("com.cobblemon.mod.common.api.mark.Marks")
        // Without an INSTANCE field the lookup is invoked with a null receiver.
        val instance = runCatching { marks.getField("INSTANCE").get(null) }.getOrNull()
        val getByIdentifier = marks.methods.first { it.name == "getByIdentifier" && it.parameterCount == 1 }
        val mark = getByIdentifier.invoke(instance, class_2960.method_60654(id))

        if (mark == null) {
            ApsCloning.logger.warn("Unknown Cobblemon mark '{}', clone created without it", id)
            false
        } else {
            // The second parameter must be primitive boolean; a boxed Boolean overload does not
            // match.
            val exchange = p.javaClass.methods.firstOrNull { m ->
                m.name == "exchangeMark" && m.parameterCount == 2 &&
                    m.parameterTypes[0].isAssignableFrom(mark.javaClass) &&
                    m.parameterTypes[1] == Boolean::class.javaPrimitiveType
            }
            if (exchange == null) {
                ApsCloning.logger.warn("Pokemon.exchangeMark(Mark, boolean) not found, mark '{}' was not applied", id)
                false
            } else {
                exchange.invoke(p, mark, true)
                // Also make it the active mark, where that method exists.
                runCatching {
                    p.javaClass.methods.firstOrNull { it.name == "setActiveMark" && it.parameterCount == 1 }
                        ?.invoke(p, mark)
                }
                true
            }
        }
    } catch (e: Exception) {
        ApsCloning.logger.warn("Could not apply mark '{}': {}", id, e.toString())
        false
    }

    /** Applies the rolled ability slot. */
    private fun applyAbility(p: Pokemon, mode: String?) {
        val abilities = p.form.abilities.toList()
        // Hidden abilities are told apart only by "Hidden" in the ability's class name.
        val (hidden, common) = abilities.partition { it.javaClass.simpleName.contains("Hidden", ignoreCase = true) }

        // "standard_2" falls back to the first common ability, "hidden" to a random common one.
        // With no candidate the ability from creation is kept.
        val potential = when (mode) {
            "standard_1" -> common.getOrNull(0)
            "standard_2" -> common.getOrNull(1) ?: common.getOrNull(0)
            "hidden" -> hidden.firstOrNull() ?: common.randomOrNull()
            else -> common.randomOrNull()   // random
        } ?: return

        p.updateAbility(potential.template.create(false))
    }

    /** Gives the Pokemon to the player: first empty party slot, else the PC; null when both are full. */
    fun give(player: class_3222, pokemon: Pokemon): String? {
        val party = Cobblemon.storage.getParty(player)
        return if (party.add(pokemon)) "party" else if (Cobblemon.storage.getPC(player).add(pokemon)) "PC" else null
    }

    /**
     * Both bounds are inclusive: randomIv(0, 31) yields 0 to 31. min equal to max returns min; max
     * below min throws.
     */
    fun randomIv(min: Int, max: Int): Int = Random.nextInt(min, max + 1)
}
