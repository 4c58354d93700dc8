/*
 * Starts a server with out-of-range config values. It checks the startup log line, the sanitized
 * config written back, the item registration, a command reply, and that opening the screen sends
 * the state to the client.
 */
package diax.apscloning

import java.nio.file.Files
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import net.minecraft.class_2960
import net.minecraft.class_7923
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `start writes a sanitized config, registers items, tab, payloads and commands, and logs its line`() {
        // Standard output is captured only while the server starts, to catch the load line.
        val log = java.io.ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(java.io.PrintStream(log, true))
        val s = try {
            // cloneLevel 500 is capped at 100, maxParallelJobs 0 is raised to 1, the single speed
            // tier is repeated to six, and the missing baseSeconds is written as 300.
            TestServer("""{"cloneLevel": 500, "speedTierMultipliers": [0.5], "maxParallelJobs": 0}""")
        } finally { System.setOut(stdout) }

        assertContains(log.toString(), "APS Cloning loaded.")
        val json = Files.readString(s.configFile)
        assertContains(json, "\"cloneLevel\": 100")
        assertContains(json, "\"maxParallelJobs\": 1")
        assertEquals(List(6) { 0.5 }, ClonerConfig.current.speedTierMultipliers)
        assertContains(json, "\"baseSeconds\": 300")
        // The registry entry for aps_cloning:perfected_ditto is a KeyItem.
        assertTrue(class_7923.field_41178.method_10223(class_2960("aps_cloning", "perfected_ditto")) is KeyItem)
        assertContains(s.run("/apscloning status"), "[Cloning] Machine: idle")
        // The payload types: opening the screen sends the state through its codec to the client.
        s.run("/apscloning")
        assertContains(s.screen(), "Cloning Machine")
    }
}
