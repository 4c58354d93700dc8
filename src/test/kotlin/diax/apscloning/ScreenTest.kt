/*
 * Drives the machine screen through TestServer: click, hover, type, key and scroll act at window
 * coordinates, and screen() returns the texts and textures drawn. The server sends the machine
 * state as a StatePayload and the client answers with ActionPayloads. The screen opens only inside
 * the cloning area, and the server ignores actions from a player whose screen is closed. The codec
 * test round-trips full and empty payloads.
 */
package diax.apscloning

import diax.apscloning.net.ActionPayload
import diax.apscloning.net.AugmentView
import diax.apscloning.net.JobView
import diax.apscloning.net.PokeEntry
import diax.apscloning.net.StatePayload
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import org.junit.jupiter.api.Test

/** The screen is 320x244 at 80,13 in the 480x270 window; the points below fall on its buttons and slots. */
class ScreenTest {
    /**
     * Asserts that every given text appears in one render.
     */
    private fun TestServer.shows(vararg texts: String) = screen().let { drawn -> texts.forEach { assertContains(drawn, it) } }

    @Test
    fun `the main page opens inside the area only, shows the inputs and augments, toggles and starts`() {
        val s = TestServer()
        s.run("/apscloning admin region set 100 60 100 110 70 110")
        val alex = s.host.join("Alex", 0)
        assertContains(s.run("/apscloning"), "[to Alex|red] [Cloning] You have to be at the cloning facility to use the machine.")
        // Outside the area the client's field_1755 stays null.
        assertNull(alex.client.field_1755)

        // "as Steve" makes Steve the acting player again and clears the area, so the screen opens
        // for him.
        s.run("as Steve", "/apscloning admin region clear", "/givepokemon charmander")
        s.give("perfected_ditto_single", "catalyst", "fuel_fire", "iv_maxer_hp_single")
        s.run("/apscloning")
        s.shows("Click to choose a Pokémon...", "item aps_cloning:perfected_ditto_single at 325,42",
            "item aps_cloning:iv_maxer_hp_single at 89,85", "\"Rate 1/8196\"", "\"Time: 5:00\"", "\"Machine idle\"")
        assertEquals("[screen] tooltip at 95,90: HP IV Maxer | Single use: consumed on start | Click to enable",
            s.run("hover 95 90"))
        s.run("click 95 90")
        // An enabled augment's slot is drawn from another part of slot.png (54,0).
        s.shows("\"HP IV Maxer enabled.\"", "texture slot.png at 88,84 size 18x18 from 54,0")

        // Start with nothing selected creates no job.
        s.run("click 100 205")
        assertTrue(PlayerStateStore.of(s.steve.method_5667()).jobs.isEmpty())
        // 100,45 opens the picker, and 100,70 picks its first entry.
        s.run("click 100 45", "click 100 70")
        s.shows("\"Charmander  Lv.1  (Party)\"", "\"Result: Charmander\"")
        s.run("click 100 205")
        // Long texts are cut to fit the width they are drawn in.
        s.shows("\"Cloning Charmander (from Charmander) started. Read\"", "\"Charmande\"")
    }

    @Test
    fun `the picker lists party then PC eight to a page, pages, searches after a pause or at once, and selects`() {
        val s = TestServer()
        // Five Charmander and Mewtwo fill the party, so the four Vulpix go to box 1; ten entries
        // at eight per page make two pages, and page 1 ends at Box 1-2.
        repeat(5) { s.run("/givepokemon charmander") }
        s.run("/givepokemon mewtwo")
        repeat(4) { s.run("/givepokemon vulpix") }
        s.run("/apscloning", "click 100 45")
        s.shows("\"10 found\"", "\"Page 1/2\"", "\"Party 1: Charmander  Lv.1\"", "\"Box 1-2: Vulpix  Lv.1\"")
        assertFalse("Box 1-3" in s.screen())

        s.run("type mew")
        // Typing alone does not filter; the search runs after a pause, here half a second.
        s.shows("\"10 found\"")
        s.run("wait 0.5")
        s.shows("\"1 found\"", "\"Party 6: Mewtwo  Lv.1\"")
        // 375,45 clears the search, bringing back all ten entries.
        s.run("click 375 45")
        s.shows("\"10 found\"")

        s.run("scroll -1")
        s.shows("\"Page 2/2\"", "\"Box 1-3: Vulpix  Lv.1\"", "\"Box 1-4: Vulpix  Lv.1\"")
        s.run("click 120 233", "scroll -1")
        // Scrolling past the last page stays on page 2.
        s.shows("\"Page 2/2\"")
        s.run("click 95 233")
        s.shows("\"Page 1/2\"")

        // Enter (key 257) searches at once, without the pause.
        s.run("click 100 45", "type vul", "key 257")
        s.shows("\"4 found\"")
        s.run("click 100 70")
        // Picking an entry returns to the main page with the PC Vulpix selected.
        s.shows("\"Vulpix  Lv.1  (PC)\"", "\"Cloning Machine\"")
    }

    @Test
    fun `the marks page lists the genes, toggles one on click, and Back or Escape returns`() {
        val s = TestServer()
        s.give("gene_happy", "gene_quiet_single")
        // 260,180 opens the marks page.
        s.run("/apscloning", "click 260 180")
        s.shows("\"Cloning Machine - Marks\"", "\"Permanent\"", "\"Single use\"", "\"Missing\"")
        s.run("click 100 45")
        s.shows("\"Gene: Happy enabled.\"", "\"ENABLED\"", "\"Active gene: Happy\"")
        // The tooltip lists each mark the gene can give.
        assertContains(s.run("hover 100 105"), "Gene: Quiet | Gives one of: |  - Calmness |  - Humble |  - Unsure |  - Rare")
        s.run("click 100 105")
        // Enabling Quiet replaces Happy, so only one gene is enabled at a time.
        assertEquals(setOf("gene_quiet"), PlayerStateStore.of(s.steve.method_5667()).toggles)
        // Escape (key 256) returns from the marks page to the main page, which sums up the active
        // gene.
        s.run("key 256")
        s.shows("\"Marks: Quiet\"")
        s.run("click 260 180", "click 95 213")
        s.shows("\"Marks: Quiet\"")
    }

    @Test
    fun `closing the screen tells the server, which ignores the player's actions until it opens again`() {
        val s = TestServer()
        s.give("ev_copier")
        val toggle = { ClientPlayNetworking.runAs(s.steve.client) { ClientPlayNetworking.send(ActionPayload("toggle", "ev_copy")) } }
        // Escape on the main page closes the screen, and the server records it as closed.
        s.run("/apscloning", "key 256")
        assertNull(s.steve.client.field_1755)
        assertFalse(MachineGui.isOpen(s.steve.method_5667()))
        // The toggle is sent as if from Steve's client while the screen is closed, and nothing
        // changes.
        toggle()
        assertTrue(PlayerStateStore.of(s.steve.method_5667()).toggles.isEmpty())
        s.run("/apscloning")
        // After the screen is reopened, the same action is applied.
        toggle()
        assertEquals(setOf("ev_copy"), PlayerStateStore.of(s.steve.method_5667()).toggles)
    }

    @Test
    fun `the state and action payloads come through their codecs unchanged`() {
        TestServer()
        val entry = PokeEntry("u", "Vulpix", "Alolan", 10, listOf("ice", "fairy"), "Box 1-2", true, "Vulpix")
        val state = StatePayload(true, entry, "Vulpix", true, "perfected_ditto", 1, "legendary_catalyst", 3, 2,
            "fuel_ice", 2, 4, listOf(AugmentView("iv_hp", "HP IV Maxer", "iv_maxer_hp", 2, true)),
            listOf(JobView("Vulpix", 1_000, 600_000_000_000)), 9_000_000_000, "1/341.3", "vul", 1, 3, 17,
            listOf(entry, entry.copy(types = emptyList())), "Ünïcode ✓", true)
        // A full payload round-trips unchanged, including large longs, an entry with empty types
        // and non-ASCII text.
        assertEquals(state, PayloadTypeRegistry.playS2C().transfer(state))
        val empty = state.copy(selected = null, augments = emptyList(), jobs = emptyList(), entries = emptyList())
        // A null selection and empty lists also round-trip.
        assertEquals(empty, PayloadTypeRegistry.playS2C().transfer(empty))
        assertEquals(ActionPayload("search", "mew two"), PayloadTypeRegistry.playC2S().transfer(ActionPayload("search", "mew two")))
    }
}
