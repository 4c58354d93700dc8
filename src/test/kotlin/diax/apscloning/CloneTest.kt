/*
 * Each test builds a TestServer, feeds it console lines and checks what comes back: give a Pokémon
 * and items, toggle augments, start a clone, then finish the job with "wait" or admin skip. The
 * checks cover the delivered clone's species, form, level, stats, ability, moves, marks, shininess
 * and where it lands. The order matters because toggle needs the item in the inventory and start
 * reads the toggles at that moment. A job also runs while the player is offline or the storage is
 * full, and is delivered later. Jobs, toggles, selection and unlocks persist across a restart on
 * the same run directory.
 */
package diax.apscloning

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import java.nio.file.Files
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class CloneTest {
    /**
     * baseSeconds 0 with minSeconds 1 gives a one-second job ("Ready in 0:01"), and
     * shinyOddsDenominator 1 makes every clone shiny, so the SHINY message and clone.shiny can be
     * asserted without chance.
     */
    private val quick = """{"baseSeconds": 0, "minSeconds": 1, "shinyOddsDenominator": 1}"""

    @Test
    fun `a finished clone is created from the spec once a second, sent to the party, and the screen refreshes`() {
        val s = TestServer(quick)
        s.run("/givepokemon charizard level=40 hp_ev=100 atk_ev=40")
        s.give("perfected_ditto", "catalyst", "fuel_fire", "iv_maxer_hp", "iv_minimizer_atk", "ev_copier", "move_module_4",
            "egg_move_augment", "ability_module_hidden", "size_module_tiny", "gene_happy")
        for (key in listOf("iv_hp", "ivmin_atk", "ev_copy", "move_4", "egg_moves", "ability_hidden", "size_tiny", "gene_happy"))
            s.run("/apscloning toggle $key")
        // Under the default config a Charizard source clones as Charmander at level 1, not 40; the
        // next test turns useBaseStage off to keep the stage.
        assertContains(s.run("/apscloning start 1"), "Cloning Charmander (from Charizard) started. Ready in 0:01.")
        // This is checked right after start, on the source in party slot 0, before the job
        // finishes.
        assertTrue(s.party(0)!!.benchedMoves.any { it.moveTemplate.name == "bellydrum" })
        s.run("/apscloning")
        assertTrue("Machine idle" !in s.screen())

        // Jobs are checked once a second, so waiting 2.1 s is sure to cover a check after the
        // one-second job ends; the output includes the gold message sent to Steve.
        val out = s.run("wait 2.1")
        assertContains(out, "[to Steve|gold] [Cloning] Your SHINY Charmander clone is ready! It was sent to your party.")
        // The open screen shows "Machine idle" again after delivery without being reopened.
        assertContains(s.screen(), "Machine idle")
        val clone = s.party(1)!!
        assertEquals("Charmander Normal 1", "${clone.species.name} ${clone.form.name} ${clone.level}")
        // iv_hp raises HP to 31 and ivmin_atk drops Attack to 0.
        assertEquals(31 to 0, clone.ivs.getOrDefault(Stats.HP) to clone.ivs.getOrDefault(Stats.ATTACK))
        // ev_copy carries over the source's 100 HP and 40 Attack EVs.
        assertEquals(100 to 40, clone.evs.getOrDefault(Stats.HP) to clone.evs.getOrDefault(Stats.ATTACK))
        assertEquals("solarpower", clone.ability.name)
        assertEquals("flamethrower", clone.moveSet.moves.last().template.name)
        assertTrue(clone.shiny)
        // size_tiny sets the scale modifier to 0.5.
        assertEquals(0.5f, clone.scaleModifier)
        val happy = Genes.byKey("happy")!!.marks.map { it.id }
        // gene_happy gives exactly one mark, taken from Happy's mark ids, and makes it the active
        // mark.
        assertTrue(clone.marks.single().toString() in happy && clone.activeMark == clone.marks.single())
        assertEquals(listOf("dragondance", "ancientpower", "bellydrum"), clone.benchedMoves.map { it.moveTemplate.name })
        assertEquals(clone.maxHealth, clone.currentHealth)
    }

    @Test
    fun `the clone keeps its form, its stage without useBaseStage, and goes to the PC when the party is full`() {
        // With useBaseStage false, Charizard stays Charizard and the Alolan Vulpix keeps its form;
        // six party members leave no room, so both clones go to the PC.
        val s = TestServer("""{"useBaseStage": false}""")
        repeat(5) { s.run("/givepokemon charizard level=40") }
        s.run("/givepokemon vulpix form=alolan level=10")
        // Two catalysts are given because each clone consumes one, and each species needs its own
        // fuel type; the permanent ditto serves both starts.
        s.give("perfected_ditto", "catalyst 2", "fuel_fire", "fuel_ice")
        // admin skip ends the job at once and delivers it in the same run.
        assertContains(s.run("/apscloning start 1", "/apscloning admin skip Steve"), "Your Charizard clone is ready! It was sent to your PC.")
        assertContains(s.run("/apscloning start 6", "/apscloning admin skip Steve"), "Your Vulpix clone is ready! It was sent to your PC.")
        assertEquals(listOf("Charizard Normal", "Vulpix Alolan"),
            Cobblemon.storage.getPC(s.steve).boxes[0].nonEmptySlots.values.map { "${it.species.name} ${it.form.name}" })
    }

    @Test
    fun `with the party and PC full the clone waits in its job and is delivered once there is room`() {
        val s = TestServer()
        // 906 Charmander fill 6 party slots plus 30 boxes of 30 slots, so the clone has nowhere to
        // go.
        repeat(906) { s.run("/givepokemon charmander") }
        s.give("perfected_ditto", "catalyst", "fuel_fire")
        assertContains(s.run("/apscloning start 1", "/apscloning admin skip Steve"),
            "[Cloning] Your party and PC are full. Your Charmander clone waits until there is room.")
        assertContains(s.run("/apscloning admin info Steve"), "Job 1: Charmander")
        // Freeing the last slot of the last box makes room, and the next check delivers within 1.1
        // s.
        Cobblemon.storage.getPC(s.steve).boxes[29].slots[29] = null
        assertContains(s.run("wait 1.1"), "Your Charmander clone is ready! It was sent to your PC.")
    }

    @Test
    fun `jobs that finished while the player was offline are delivered when the player joins`() {
        val s = TestServer(quick)
        s.run("/givepokemon charmander")
        s.give("perfected_ditto_single", "catalyst", "fuel_fire")
        // Steve leaves right after start, so the job finishes while he is offline and nothing is
        // delivered.
        s.run("/apscloning start 1", "leave Steve")
        assertTrue(!s.run("wait 2.1").contains("clone is ready"))
        // Rejoining delivers the finished job with its message.
        assertContains(s.run("join Steve 4"), "[Cloning] Your SHINY Charmander clone is ready! It was sent to your party.")
        // The party holds the source and the clone.
        assertEquals(2, (0..5).count { s.party(it) != null })
    }

    @Test
    fun `augments, jobs, selection and unlocks are saved in the world and come back on the next start`() {
        val first = TestServer()
        first.run("/givepokemon charmander")
        first.give("perfected_ditto_single", "catalyst", "fuel_fire", "ev_copier")
        first.run("/apscloning toggle ev_copy", "/apscloning start 1")
        val selected = first.party(0)!!.uuid
        // Stopping the host writes the player state to world/aps_cloning/players.json, which the
        // next assertion reads.
        first.host.stop()
        assertContains(Files.readString(first.dir.resolve("world/aps_cloning/players.json")), "\"ev_copier\"")

        // A second server on the same directory loads that file again.
        val again = TestServer(dir = first.dir)
        val info = again.run("/apscloning admin info Steve")
        assertContains(info, "Steve: selected=$selected, augments=ev_copy")
        assertContains(info, "Job 1: Charmander (cobblemon:charmander)")
        assertTrue("ev_copier" in PlayerStateStore.of(again.steve.method_5667()).unlocked)
        again.run("/apscloning")
        // The restored selection shows on the screen as the party Charmander.
        assertContains(again.screen(), "\"Charmander  Lv.1  (Party)\"")
    }
}
