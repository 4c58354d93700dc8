// Stand-in for Minecraft's registries: Registry (class_2378), Registries (class_7923) and RegistryKey
// (class_5321).
package net.minecraft

/** Values by identifier, in registration order; an unknown id gives the default value where there is one. */
class class_2378<T>(private val defaultValue: T? = null) {
    private val entries = LinkedHashMap<class_2960, T>()

    fun method_10223(id: class_2960): T = entries[id] ?: defaultValue ?: throw NoSuchElementException("No entry $id")

    /** The id a value was registered under. */
    fun idOf(value: T): class_2960? = entries.entries.firstOrNull { it.value === value }?.key

    val values: Collection<T> get() = entries.values

    companion object {
        fun <V, T : V> method_10230(registry: class_2378<V>, id: class_2960, value: T): T {
            check(id !in registry.entries) { "Duplicate registration of $id" }
            registry.entries[id] = value
            return value
        }
    }
}

object class_7923 {
    /** The empty item that an unknown item id resolves to. */
    val AIR = class_1792(class_1792.class_1793())

    @JvmField val field_41178 = class_2378(AIR)              // ITEM
    @JvmField val field_44687 = class_2378<class_1761>()     // ITEM_GROUP
}

class class_5321<T>(private val value: class_2960) {
    fun method_29177() = value
}
