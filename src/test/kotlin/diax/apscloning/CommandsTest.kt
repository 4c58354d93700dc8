/*
 * Exercises the /apscloning commands through the console and checks both the recipient and the
 * colour of each reply, which is printed as "[to Player|colour]": green for success, red for
 * refusals. Covered are toggle with its augment groups and tab completion, and start with its
 * ordered input checks and consumption. Also covered are status and the admin subcommands skip,
 * skipall, cancel, reset, info, region and the permission gate. CloneEngine's duration and
 * shiny-odds helpers are called directly. Tests that change ClonerConfig.current set it back in a
 * finally block, because that object is global.
 */
package diax.apscloning

import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import net.minecraft.class_2338
import net.minecraft.class_2960
import org.junit.jupiter.api.Test

class CommandsTest {
    /** A Charmander in party slot 1, and one of each input a clone consumes. */
    private fun ready(s: TestServer): TestServer {
        s.run("/givepokemon charmander level=12")
        s.give("perfected_ditto_single", "catalyst", "fuel_fire")
        return s
    }

    /**
     * Regex.matches needs the whole text to match, so patterns that only care about the tail start
     * with ".*"; the text doubles as the failure message.
     */
    private fun assertMatches(pattern: String, text: String) = assertTrue(Regex(pattern).matches(text), text)

    /**
     * Reads Steve's stored state straight from PlayerStateStore instead of from command output.
     */
    private fun data(s: TestServer) = PlayerStateStore.of(s.steve.method_5667())

    @Test
    fun `toggle enables an augment, drops the others of its group, disables it, and suggests the keys`() {
        val s = TestServer()
        // Completion lists all six speed tiers matching "spe", even before any booster is owned.
        assertEquals("[tab] speed_1 speed_2 speed_3 speed_4 speed_5 speed_6", s.run("tab /apscloning toggle spe"))
        s.give("speed_booster_1", "speed_booster_2")
        assertContains(s.run("/apscloning toggle speed_1"), "[to Steve|green] [Cloning] Speed Booster Mk1 enabled.")
        // The speed tiers form one group, so enabling speed_2 drops speed_1 and toggles ends up
        // holding only speed_2.
        assertContains(s.run("/apscloning toggle speed_2"), "Speed Booster Mk2 enabled.")
        assertEquals(setOf("speed_2"), data(s).toggles)
        // Enabling a permanent item records it in unlocked.
        assertTrue("speed_booster_2" in data(s).unlocked)

        s.give("iv_maxer_hp_single")
        s.run("/apscloning toggle iv_hp")
        s.steve.method_31548().method_5438(2).method_7934(1)
        // Disabling succeeds without the item, but with it gone, enabling again is refused with
        // the "You need" message.
        assertContains(s.run("/apscloning toggle iv_hp"), "HP IV Maxer disabled.")
        assertContains(s.run("/apscloning toggle nope"), "[to Steve|red] [Cloning] Unknown augment 'nope'.")
        assertContains(s.run("/apscloning toggle iv_hp"), "You need a HP IV Maxer item in your inventory to enable it.")
    }

    @Test
    fun `start selects the party slot, consumes the single-use inputs and builds the spec`() {
        val s = ready(TestServer())
        s.give("iv_maxer_hp_single", "catalyst")
        s.run("/apscloning toggle iv_hp")
        assertContains(s.run("/apscloning start 1"),
            "[to Steve|green] [Cloning] Cloning Charmander (from Charmander) started. Ready in 5:00.")
        // The single-use ditto, fuel and IV Maxer are each consumed, and one of the two catalysts
        // is left.
        assertEquals(listOf(0, 1, 0, 0), listOf("perfected_ditto_single", "catalyst", "fuel_fire", "iv_maxer_hp_single").map(s::count))
        val spec = data(s).jobs.single().spec
        // The IV Maxer's effect is already in the job spec as 31 for hp.
        assertEquals(31, spec.ivs["hp"])
        // The spec stores the species id and level 1, not the source's level 12.
        assertEquals("cobblemon:charmander" to 1, spec.species to spec.level)
        assertEquals(s.party(0)!!.uuid.toString(), data(s).selected)
        assertContains(s.run("/apscloning start 2"), "[Cloning] There is no Pokémon in that party slot.")
        // The party slot argument is limited to 1..6 by the command parser, which words this
        // refusal.
        assertContains(s.run("/apscloning start 7"), "[to Steve|red] Integer must not be more than 6, found 7")
    }

    @Test
    fun `start checks ditto, catalyst, fuel and augments in order, and consumes nothing when one fails`() {
        val s = TestServer()
        s.run("/givepokemon charmander")
        // The checks run in the order ditto, catalyst, fuel, augments, and each failure names only
        // the first missing input.
        assertContains(s.run("/apscloning start 1"), "You need a Perfected Ditto (permanent or single-use).")
        s.give("perfected_ditto_single")
        assertContains(s.run("/apscloning start 1"), "You need 1x Catalyst; each clone consumes it.")
        s.give("catalyst", "fuel_water")
        // Water fuel does not count for a fire type; the message lists the fuel types the species
        // accepts.
        assertContains(s.run("/apscloning start 1"), "No fuel. Charmander needs: fire fuel.")
        s.give("fuel_fire", "ev_copier_single")
        s.run("/apscloning toggle ev_copy")
        s.steve.method_31548().method_5438(4).method_7934(1)
        assertContains(s.run("/apscloning start 1"),
            "EV Copier is enabled but missing from your inventory. Disable it or get the item.")
        // A failed start consumes nothing: ditto, catalyst and fuel are all still there.
        assertEquals(listOf(1, 1, 1), listOf("perfected_ditto_single", "catalyst", "fuel_fire").map(s::count))

        s.run("/apscloning toggle ev_copy", "/apscloning start 1")
        // Without parallel jobs, a second start is refused while one job runs.
        assertContains(s.run("/apscloning start 1"), "The machine is already cloning something for you.")
        ClonerConfig.current.allowParallelJobs = true
        ClonerConfig.current.maxParallelJobs = 2
        try {
            s.give("perfected_ditto_single", "catalyst", "fuel_fire")
            // With two slots, one more job starts and the next is refused; new inputs are given
            // because the earlier start consumed them.
            assertContains(s.run("/apscloning start 1"), "started.")
            assertContains(s.run("/apscloning start 1"), "All 2 machine slots are busy.")
        } finally { ClonerConfig.current.allowParallelJobs = false }
    }

    @Test
    fun `a restricted species needs the legendary catalyst and an eternal fuel is never spent`() {
        val s = TestServer()
        s.run("/givepokemon mewtwo level=70")
        s.give("perfected_ditto", "catalyst", "eternal_fuel_psychic")
        // A legendary or mythical species needs a Legendary Catalyst as well.
        assertContains(s.run("/apscloning start 1"), "Mewtwo is legendary/mythical: it needs 1x Legendary Catalyst.")
        s.give("legendary_catalyst")
        // Restricted species take twice as long: 300 s base times 2 gives 10:00.
        assertContains(s.run("/apscloning start 1"), "Ready in 10:00.")
        // For the restricted clone, only the Legendary Catalyst is spent; the plain catalyst stays
        // and the eternal fuel is never used up.
        assertEquals(listOf(1, 0, 1), listOf("catalyst", "legendary_catalyst", "eternal_fuel_psychic").map(s::count))
        assertTrue(data(s).unlocked.containsAll(listOf("perfected_ditto", "eternal_fuel_psychic")))
    }

    @Test
    fun `duration follows the first speed tier, the restricted multiplier and the minimum, shiny odds the boosters`() {
        TestServer()
        // With speed_5 and speed_3 both on, the result equals speed_3 alone: 300 s × 0.45 = 135 s,
        // and the restricted flag doubles that to 270 s.
        assertEquals(135_000, CloneEngine.durationMs(setOf("speed_5", "speed_3"), false))
        assertEquals(270_000, CloneEngine.durationMs(setOf("speed_3"), true))
        ClonerConfig.current.baseSeconds = 0
        // With baseSeconds 0 the duration falls to the one-second minimum even for a restricted
        // species; 300 is restored afterwards.
        try { assertEquals(1000, CloneEngine.durationMs(emptySet(), true)) } finally { ClonerConfig.current.baseSeconds = 300 }
        assertEquals("1/8196", CloneEngine.shinyOddsText(emptySet()))
        // The default denominator is 8196, and each shiny booster halves it: three give 8196 / 8 =
        // 1024.5, two give 8196 / 4 = 2049.
        assertEquals("1/1024.5", CloneEngine.shinyOddsText(setOf("shiny_1", "shiny_2", "shiny_3")))
        assertEquals("1/2049", CloneEngine.shinyOddsText(setOf("shiny_2", "shiny_3")))
    }

    @Test
    fun `status shows the range, each job with its time left, and the augments`() {
        val s = ready(TestServer())
        // With no augments enabled, status reports a weakened clone.
        assertContains(s.run("/apscloning status"), "[Cloning] Active augments: none (weakened clone)")
        s.give("egg_move_augment")
        s.run("/apscloning toggle egg_moves", "/apscloning start 1")
        // The time left may read 5:00 or 4:59 depending on when the status is taken, so the
        // pattern allows both.
        assertMatches("""
            \[to Steve\|aqua] \[Cloning] Facility: in range
            \[to Steve\|aqua] \[Cloning] Job 1: Charmander - (4:59|5:00) left
            \[to Steve\|aqua] \[Cloning] Active augments: egg_moves
        """.trimIndent(), s.run("/apscloning status"))
    }

    @Test
    fun `admin skip brings jobs closer or finishes and delivers them, skipall for everyone`() {
        val s = ready(TestServer())
        assertContains(s.run("/apscloning admin skip Steve"), "[Cloning] Steve has no running jobs.")
        s.run("/apscloning start 1")
        // Skipping 60 s moves the job from 5:00 to 4:00 left without finishing it.
        assertContains(s.run("/apscloning admin skip Steve 60"), "[Cloning] Skipped 60 s of 1 job(s) of Steve.")
        assertMatches(".*- (3:59|4:00) left", s.run("/apscloning admin info Steve").lines().last())
        // Without a number, skip finishes the job and delivers the clone to the party.
        val out = s.run("/apscloning admin skip Steve")
        assertContains(out, "Your Charmander clone is ready! It was sent to your party.")
        assertContains(out, "Skipped 1 job(s) of Steve.")
        assertEquals("Charmander", s.party(1)!!.species.name)

        s.give("perfected_ditto_single", "catalyst", "fuel_fire")
        s.run("/apscloning start 1")
        // skipall finishes the jobs of every player and leaves Steve with none.
        val all = s.run("/apscloning admin skipall")
        assertContains(all, "[Cloning] Skipped 1 job(s).")
        assertContains(all, "Your Charmander clone is ready!")
        assertTrue(data(s).jobs.isEmpty())
    }

    @Test
    fun `admin cancel drops the jobs without refund, reset also the augments and selection but not unlocks`() {
        val s = ready(TestServer())
        s.give("ev_copier")
        s.run("/apscloning toggle ev_copy", "/apscloning start 1")
        // Cancel removes the job but gives nothing back, so the consumed catalyst stays at 0.
        assertContains(s.run("/apscloning admin cancel Steve"), "[Cloning] Cancelled 1 job(s) of Steve (no refund).")
        assertTrue(data(s).jobs.isEmpty())
        assertEquals(0, s.count("catalyst"))

        // Reset clears toggles and the selection, but ev_copier stays unlocked.
        assertContains(s.run("/apscloning admin reset Steve"), "[Cloning] Reset the cloning state of Steve.")
        assertTrue(data(s).toggles.isEmpty())
        assertNull(data(s).selected)
        assertTrue("ev_copier" in data(s).unlocked)
    }

    @Test
    fun `admin info shows the selection, the augments and each job`() {
        val s = ready(TestServer())
        // When there are no jobs, info prints two lines, the second sent to Steve as well.
        assertContains(s.run("/apscloning admin info Steve"), "[Cloning] Steve: selected=none, augments=none\n[to Steve] [Cloning] No running jobs.")
        s.give("size_module_tiny")
        s.run("/apscloning toggle size_tiny", "/apscloning start 1")
        val info = s.run("/apscloning admin info Steve")
        assertContains(info, "[Cloning] Steve: selected=${s.party(0)!!.uuid}, augments=size_tiny")
        assertMatches(".*\\[Cloning] Job 1: Charmander \\(cobblemon:charmander\\) - (4:59|5:00) left", info.lines().last())
    }

    @Test
    fun `the cloning area binds players inside its bounds, in either order, in its dimension, and admins anywhere`() {
        val s = TestServer()
        // The corners may be given in any order; the area takes the admin's current dimension,
        // here the overworld.
        assertContains(s.run("/apscloning admin region set 10 70 10 -10 60 -10"), "[Cloning] Cloning area set in minecraft:overworld.")
        // Alex joins with permission level 0 and becomes the player the console lines run as,
        // until "as Steve".
        val alex = s.host.join("Alex", 0)
        assertTrue(CloneEngine.inRegion(alex))
        // x = 11 lies outside the bounds from -10 to 10, so Alex is refused.
        alex.pos = class_2338(11, 64, 0)
        assertContains(s.run("/apscloning toggle ev_copy"), "[to Alex|red] [Cloning] You have to be at the cloning facility to do that.")
        assertContains(s.run("/apscloning status"), "[Cloning] Facility: out of range")
        alex.pos = class_2338(0, 64, 0)
        // The same coordinates in the Nether count as outside because the area belongs to the
        // overworld.
        alex.world = s.host.server.worlds.getValue(class_2960("minecraft", "the_nether"))
        assertFalse(CloneEngine.inRegion(alex))
        s.run("as Steve", "/tp 500 64 500 minecraft:the_end")
        // Steve, at permission level 4, counts as in the area even in the End.
        assertTrue(CloneEngine.inRegion(s.steve))

        assertContains(s.run("/apscloning admin region clear"), "Cloning area disabled: the machine works everywhere.")
        // With no area set, every player counts as inside.
        assertTrue(CloneEngine.inRegion(alex))
    }

    @Test
    fun `admin commands need the configured permission level`() {
        val s = TestServer()
        s.host.join("Alex", 1)
        // At level 1, Alex does not see the admin branch at all with the default required level of
        // 2; lowering the required level to 1 makes it available.
        assertContains(s.run("/apscloning admin info Alex"), "[to Alex|red] Unknown or incomplete command, see below for error")
        ClonerConfig.current.adminPermissionLevel = 1
        try {
            assertContains(s.run("/apscloning admin info Alex"), "[to Alex] [Cloning] Alex: selected=none")
        } finally { ClonerConfig.current.adminPermissionLevel = 2 }
    }
}
