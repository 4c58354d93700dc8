/*
 * Checks the creative tab's order and title, how the items stack, how permanent items bind to
 * their first holder and are unbound by admins, and how CloneEngine.avail treats bound, single-use
 * and unlocked items.
 */
package diax.apscloning

import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ItemsTest {
    @Test
    fun `the creative tab lists every item in registration order under the lang file's title`() {
        val s = TestServer()
        val tab = s.run("creative")
        assertTrue(tab.startsWith("[creative] APS Cloning (icon aps_cloning:perfected_ditto): "), tab)
        val ids = tab.substringAfter("): ").split(" ").map { it.removePrefix("aps_cloning:") }
        // The expected order is each augment variant's permanent item, then its single-use item if
        // it has one, then the two catalysts, then a plain and an eternal fuel per type.
        val expected = Augments.allVariants().flatMap { listOfNotNull(it.permanent, it.single) } +
            listOf("catalyst", "legendary_catalyst") + CloningItems.TYPES.flatMap { listOf("fuel_$it", "eternal_fuel_$it") }
        assertEquals(expected, ids)
        // Speed boosters have no single-use item.
        assertTrue("speed_booster_1" in ids && "speed_booster_1_single" !in ids)
        assertEquals("iv_maxer_hp", ids[2])
        // Permanent items stack to one, single-use items to 64.
        s.run("/give Steve aps_cloning:ev_copier 2", "/give Steve aps_cloning:catalyst 2")
        // Two ev_copiers fill slots 0 and 1 with one each, while two catalysts share slot 2.
        assertEquals(listOf(1, 1, 2), (0..2).map { s.steve.method_31548().method_5438(it).method_7947() })
    }

    @Test
    fun `a permanent item binds to its first holder, and admin unbind strips the owner`() {
        val s = TestServer()
        s.give("perfected_ditto")
        assertContains(s.run("inv"), "perfected_ditto | Binds to the first player who holds it")
        // Binding happens on a tick, not on the give.
        s.host.tick()
        assertContains(s.run("inv"), "perfected_ditto | Bound to Steve")

        // Unbind acts on the main-hand item.
        assertContains(s.run("/apscloning admin unbind"), "[Cloning] The item in your main hand is no longer bound.")
        assertContains(s.run("inv"), "Binds to the first player who holds it")
        assertContains(s.run("/apscloning admin unbind"),
            "[to Steve|red] [Cloning] The item in your main hand is not bound to anybody.")
    }

    @Test
    fun `an item bound to another player does not count, unless binding is off`() {
        val s = TestServer()
        s.give("iv_maxer_hp_single")
        val alex = s.host.join("Alex", 0)
        s.run("as Steve", "/give Alex aps_cloning:perfected_ditto", "/give Alex aps_cloning:ev_copier")
        s.host.tick()
        // Alex's stacks, moved into Steve's inventory.
        for (i in 0..1) s.steve.method_31548().insert(alex.method_31548().method_5438(i))
        s.host.tick()
        assertContains(s.run("inv"), "ev_copier | Bound to Alex")
        // A permanent item bound to someone else counts as not available.
        assertEquals(Avail.NONE, CloneEngine.avail(s.steve, Augments.DITTO))
        assertContains(s.run("/apscloning toggle ev_copy"), "You need a EV Copier item in your inventory to enable it.")
        // Single-use items are not bound, so the HP IV Maxer still counts as SINGLE.
        assertEquals(Avail.SINGLE, CloneEngine.avail(s.steve, Augments.find("iv_hp")!!.variant))

        // With binding off, the item bound to Alex is accepted.
        ClonerConfig.current.bindPermanentItems = false
        try {
            assertContains(s.run("/apscloning toggle ev_copy"), "[Cloning] EV Copier enabled.")
        } finally { ClonerConfig.current.bindPermanentItems = true }
    }

    @Test
    fun `a permanent item wins over its single-use form and stays unlocked once used`() {
        val s = TestServer()
        s.give("iv_maxer_hp", "iv_maxer_hp_single")
        // With both forms held, the permanent form is reported.
        assertEquals(Avail.PERMANENT, CloneEngine.avail(s.steve, Augments.find("iv_hp")!!.variant))
        s.run("/apscloning toggle iv_hp")
        s.steve.method_31548().method_5438(0).method_7934(1)
        // Once enabled and unlocked, the permanent form still reports PERMANENT after the
        // inventory step, and the single-use item is not spent.
        assertEquals(Avail.PERMANENT, CloneEngine.avail(s.steve, Augments.find("iv_hp")!!.variant))
        assertEquals(1, s.count("iv_maxer_hp_single"))
    }
}
