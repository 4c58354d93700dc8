/*
 * Checks that sanitize pulls each out-of-range ClonerConfig field back into bounds, that an
 * unreadable file at startup gives the defaults, and that reload with a broken file keeps the old
 * values and leaves the file untouched.
 */
package diax.apscloning

import java.nio.file.Files
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class ConfigTest {
    @Test
    fun `sanitize clamps every field and pads the tier lists`() {
        val c = ClonerConfig(
            baseSeconds = -5, weakIvMin = 20, weakIvMax = 5, ivMaxValue = 40, shinyOddsDenominator = 0.0,
            shinyBoosterDivisor = 0.5, speedTierMultipliers = listOf(0.8, 20.0), sizeScales = emptyList(),
            adminPermissionLevel = 9, maxParallelJobs = 7,
        ).apply { sanitize() }
        assertEquals(0, c.baseSeconds)
        // A weakIvMax below weakIvMin is raised to the minimum, 20.
        assertEquals(20 to 20, c.weakIvMin to c.weakIvMax)
        // ivMaxValue 40 is capped at 31.
        assertEquals(31, c.ivMaxValue)
        // A zero denominator and a divisor below 1 both become 1.0.
        assertEquals(1.0 to 1.0, c.shinyOddsDenominator to c.shinyBoosterDivisor)
        // 20.0 is capped at 10.0, and the list is padded to six entries by repeating its last
        // value.
        assertEquals(listOf(0.8) + List(5) { 10.0 }, c.speedTierMultipliers)
        // An empty sizeScales list becomes four entries of 1.0.
        assertEquals(List(4) { 1.0 }, c.sizeScales)
        // Permission level 9 becomes 4, and 7 parallel jobs become 3.
        assertEquals(4 to 3, c.adminPermissionLevel to c.maxParallelJobs)
    }

    @Test
    fun `an unreadable file falls back to defaults, and reload keeps the old values on a broken file`() {
        // Unparsable JSON at start yields the sanitized defaults, and the file is replaced with
        // them.
        val s = TestServer("not json {")
        assertEquals(ClonerConfig().apply { sanitize() }, ClonerConfig.current)
        assertContains(Files.readString(s.configFile), "\"fuelPerClone\": 1")

        Files.writeString(s.configFile, """{"fuelPerClone": 4}""")
        assertContains(s.run("/apscloning admin reload"), "[Cloning] Config reloaded.")
        assertEquals(4, ClonerConfig.current.fuelPerClone)
        // The file is written back with the padded values.
        assertContains(Files.readString(s.configFile), "\"cloneLevel\": 1")

        Files.writeString(s.configFile, "{ broken")
        // On a broken file, reload reports the error, keeps fuelPerClone at 4 and does not rewrite
        // the file.
        assertContains(s.run("/apscloning admin reload"),
            "[to Steve|red] [Cloning] aps_cloning.json could not be parsed; keeping the old values.")
        assertEquals(4, ClonerConfig.current.fuelPerClone)
        assertEquals("{ broken", Files.readString(s.configFile))
    }
}
