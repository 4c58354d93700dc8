package diax.apscloning

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.loader.api.FabricLoader

/**
 * Raw config POJO. Written/read by Gson. Every field has a default so a
 * partially-filled or absent file still yields a working config after [sanitize].
 *
 * Use [current] for the active instance; [reload] swaps in a freshly parsed
 * instance, and on parse failure the previous values are retained.
 */
data class ClonerConfig(
    // ── Core clone timing ────────────────────────────────────────────────
    var baseSeconds: Int = 300,                 // 5 min
    var minSeconds: Int = 1,
    var restrictedTimeMultiplier: Double = 2.0,

    // Tier multipliers (index 0 = tier 1 … index 5 = tier 6)
    var speedTierMultipliers: List<Double> = listOf(0.80, 0.60, 0.45, 0.30, 0.15, 0.05),

    // ── Clone Level ──────────────────────────────────────────────────────
    var cloneLevel: Int = 1,            // 1..100

    var useBaseStage: Boolean = true,

    // ── IV randomization ─────────────────────────────────────────────────
    var weakIvMin: Int = 0,
    var weakIvMax: Int = 5,
    var ivMaxValue: Int = 31,
    var ivMinValue: Int = 0,

    // ── Shiny ────────────────────────────────────────────────────────────
    var shinyOddsDenominator: Double = 8196.0,
    var shinyBoosterDivisor: Double = 2.0,

    // ── Size ─────────────────────────────────────────────────────────────
    // Multipliers per size tier.
    var sizeScales: List<Double> = listOf(0.5, 0.75, 1.25, 1.5),

    // ── Fuel ─────────────────────────────────────────────────────────────
    var catalystPerClone: Int = 1,
    var legendaryCatalystPerClone: Int = 1,
    var fuelPerClone: Int = 1,

    // ── Restricted categorization ────────────────────────────────────────
    var restrictedLabels: List<String> = listOf("legendary", "mythical", "ultra_beast", "paradox"),

    var bindPermanentItems: Boolean = true,

    // ── Parallelism ──────────────────────────────────────────────────────
    var allowParallelJobs: Boolean = false,
    var maxParallelJobs: Int = 3,

    // ── Admin ────────────────────────────────────────────────────────────
    var adminPermissionLevel: Int = 2,

    // ── Region ───────────────────────────────────────────────────────────
    var region: RegionConfig = RegionConfig()
) {
    /** Clamp/coerce every field into a sane range. */
    fun sanitize() {
        baseSeconds = baseSeconds.coerceAtLeast(0)
        minSeconds = minSeconds.coerceAtLeast(0)
        restrictedTimeMultiplier = restrictedTimeMultiplier.coerceAtLeast(0.0)
        cloneLevel = cloneLevel.coerceIn(1, 100)
        weakIvMin = weakIvMin.coerceIn(0, 31)
        // Clamped after weakIvMin so the weak range never inverts; weakIvMin 20 with weakIvMax 5
        // becomes 20..20.
        weakIvMax = weakIvMax.coerceIn(weakIvMin, 31)
        ivMaxValue = ivMaxValue.coerceIn(0, 31)
        ivMinValue = ivMinValue.coerceIn(0, 31)
        shinyOddsDenominator = shinyOddsDenominator.coerceAtLeast(1.0)
        shinyBoosterDivisor = shinyBoosterDivisor.coerceAtLeast(1.0)
        catalystPerClone = catalystPerClone.coerceAtLeast(0)
        legendaryCatalystPerClone = legendaryCatalystPerClone.coerceAtLeast(0)
        fuelPerClone = fuelPerClone.coerceAtLeast(0)
        maxParallelJobs = maxParallelJobs.coerceIn(1, 3)
        adminPermissionLevel = adminPermissionLevel.coerceIn(0, 4)
        val speeds = speedTierMultipliers
        // Always yields exactly SPEED_TIERS entries: missing tiers repeat the last given value,
        // and an empty list gives 1.0 everywhere. [0.8, 0.6] becomes [0.8, 0.6, 0.6, 0.6, 0.6,
        // 0.6].
        speedTierMultipliers = (0 until SPEED_TIERS).map { i ->
            (speeds.getOrNull(i) ?: speeds.lastOrNull() ?: 1.0).coerceIn(0.0, 10.0)
        }
        val sizes = sizeScales
        // Padded the same way to SIZE_TIERS entries, each kept within 0.1..5.0.
        sizeScales = (0 until SIZE_TIERS).map { i ->
            (sizes.getOrNull(i) ?: sizes.lastOrNull() ?: 1.0).coerceIn(0.1, 5.0)
        }
    }

    companion object {
        const val SPEED_TIERS = 6
        const val SHINY_BOOSTERS = 3
        const val SIZE_TIERS = 4

        private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

        @Volatile var current: ClonerConfig = ClonerConfig()
            private set

        private val path get(): Path = FabricLoader.getInstance().configDir.resolve("aps_cloning.json")

        /**
         * Any read or parse error yields null, and Gson also returns null for an empty file, so
         * callers treat both as unreadable.
         */
        private fun readConfig(): ClonerConfig? = try {
            gson.fromJson(Files.readString(path), ClonerConfig::class.java)
        } catch (_: Throwable) { null }

        /** Initial load: create the file with defaults if it does not exist yet. */
        fun load() {
            // An unreadable file falls back to defaults, and the save below then overwrites it
            // with those defaults.
            current = if (Files.exists(path)) readConfig() ?: ClonerConfig() else ClonerConfig()
            current.sanitize()
            save()
        }

        /** Reload from disk. Keeps the current config and returns false if parsing fails. */
        fun reload(): Boolean {
            if (!Files.exists(path)) {
                load()
                return true
            }
            // On failure neither current nor the file is touched, so the broken file stays on disk
            // to be fixed.
            val parsed = readConfig() ?: return false
            parsed.sanitize()
            // Sanitized before publishing, so readers of the volatile current never see unclamped
            // values.
            current = parsed
            // Writes back the clamped and padded values so the file matches what is in use.
            save()
            return true
        }

        fun save() {
            Files.createDirectories(path.parent)
            Files.writeString(path, gson.toJson(current))
        }
    }
}
