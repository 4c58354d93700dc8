/*
 * Registers the mod's items in a fixed order and records each one by name in an insertion-ordered
 * map. The name lookups and the creative tab both read from that map. The map starts empty, so
 * register() must run before get, getOrNull, names, or the tab's icon and entry callbacks are
 * used.
 */
package diax.apscloning

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup
import net.minecraft.class_1761
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_1814
import net.minecraft.class_2378
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_7923

/**
 * All of the mod's items: a permanent key and an optional single-use item for every variant, the
 * catalysts, and a fuel and an eternal fuel for every type. Everything registered here also goes into
 * the mod's creative tab.
 */
object CloningItems {
    fun id(name: String): class_2960 = class_2960.method_60655(ApsCloning.MOD_ID, name)

    /**
     * A LinkedHashMap keeps insertion order, so the tab lists items in the order reg ran; reusing
     * a name would overwrite the earlier map entry.
     */
    private val registered = LinkedHashMap<String, class_1792>()

    /**
     * getValue throws NoSuchElementException for an unknown name, while getOrNull returns null
     * instead.
     */
    fun get(name: String): class_1792 = registered.getValue(name)

    fun getOrNull(name: String): class_1792? = registered[name]

    fun names(): Set<String> = registered.keys

    // Permanent items don't stack.
    private fun reg(name: String, permanent: Boolean, rarity: class_1814 = class_1814.field_8906): class_1792 {
        // A max stack size of 1 is set only for permanent items; all others keep the default stack
        // size.
        val props = class_1792.class_1793().method_7894(rarity).apply { if (permanent) method_7889(1) }
        return class_2378.method_10230(
            class_7923.field_41178,
            id(name),
            KeyItem(props, permanent),
        ).also { registered[name] = it }
    }

    fun register() {
        for (v in Augments.allVariants()) {
            reg(v.permanent, permanent = true)
            // A variant with no single-use form gets only its permanent item.
            v.single?.let { reg(it, permanent = false) }
        }

        reg("catalyst", permanent = false)
        reg("legendary_catalyst", permanent = false, rarity = class_1814.field_8904)
        for (type in TYPES) {
            reg("fuel_$type", permanent = false)
            // Each of the 18 types yields a stackable fuel and a non-stacking eternal fuel, for
            // example fuel_fire and eternal_fuel_fire.
            reg("eternal_fuel_$type", permanent = true)
        }

        // The icon is the Ditto variant's permanent item, so get would throw if the variant loop
        // above had not registered it.
        val group: class_1761 = FabricItemGroup.builder()
            .method_47321(class_2561.method_43471("itemGroup.aps_cloning.main"))
            .method_47320 { class_1799(get(Augments.DITTO.permanent)) }
            .method_47317 { _, entries -> for (item in registered.values) entries.method_45421(item) }
            .method_47324()
        class_2378.method_10230(class_7923.field_44687, id("main"), group)
    }

    /**
     * This is initialized with the object, so it is populated before register() iterates it, even
     * though it is declared below that method.
     */
    val TYPES = listOf(
        "normal", "fire", "water", "grass", "electric", "ice", "fighting", "poison", "ground",
        "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy",
    )
}
