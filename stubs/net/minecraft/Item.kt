// Stand-in for Minecraft's items: Item (class_1792) with its Settings (class_1793) and TooltipContext
// (class_9635), ItemStack (class_1799), Rarity (class_1814), TooltipType (class_1836), the custom-data
// component (class_9331, class_9334, class_9279) and NbtCompound (class_2487).
package net.minecraft

open class class_1792(settings: class_1793) {
    val maxCount = settings.maxCount

    /** Runs every tick for each stack in a player's inventory. */
    open fun method_7888(stack: class_1799, world: class_1937, entity: class_1297, slot: Int, selected: Boolean) {}

    /** Adds the lines under the item's name. */
    open fun method_7851(stack: class_1799, context: class_9635, tooltip: MutableList<class_2561>, type: class_1836) {}

    class class_1793 {
        var maxCount = 64
            private set
        var rarity = class_1814.field_8906
            private set

        fun method_7894(rarity: class_1814) = apply { this.rarity = rarity }
        fun method_7889(maxCount: Int) = apply { this.maxCount = maxCount }
    }

    interface class_9635 {
        companion object { val DEFAULT = object : class_9635 {} }
    }
}

enum class class_1814 { field_8906, field_8904 } // COMMON, EPIC

interface class_1836 {
    companion object { val BASIC = object : class_1836 {} }
}

class class_1799(val item: class_1792, count: Int = 1) {
    var count = count
        private set
    private val components = HashMap<class_9331<*>, Any>()

    val isEmpty get() = count <= 0 || item === class_7923.AIR

    fun method_31574(item: class_1792) = !isEmpty && this.item === item
    fun method_7947() = if (isEmpty) 0 else count
    fun method_7934(amount: Int) { count -= amount }
    fun increment(amount: Int) { count += amount }

    @Suppress("UNCHECKED_CAST")
    fun <T> method_57824(type: class_9331<T>): T? = components[type] as T?
    @Suppress("UNCHECKED_CAST")
    fun <T> method_57379(type: class_9331<T>, value: T & Any): T? = components.put(type, value) as T?
    @Suppress("UNCHECKED_CAST")
    fun <T> method_57381(type: class_9331<T>): T? = components.remove(type) as T?

    /** Same item and components, so the two may share a slot. */
    fun canStackWith(other: class_1799) = item === other.item && components == other.components

    fun copyWithCount(count: Int) = class_1799(item, count).also { it.components.putAll(components) }
}

/** A data component type. */
class class_9331<T>(val name: String) {
    override fun toString() = name
}

object class_9334 {
    @JvmField val field_49628 = class_9331<class_9279>("custom_data") // CUSTOM_DATA
}

/** NbtComponent: an immutable compound, copied in and out. */
class class_9279 private constructor(private val nbt: class_2487) {
    fun method_57461(): class_2487 = nbt.copy()
    override fun equals(other: Any?) = other is class_9279 && other.nbt == nbt
    override fun hashCode() = nbt.hashCode()
    override fun toString() = nbt.toString()

    companion object {
        fun method_57456(nbt: class_2487) = class_9279(nbt.copy())
    }
}

/** NbtCompound, holding the string values that the mod stores. */
class class_2487 {
    private val values = LinkedHashMap<String, String>()

    fun method_10558(key: String): String = values[key] ?: ""
    fun method_10582(key: String, value: String) { values[key] = value }
    fun method_10545(key: String) = key in values
    fun method_10551(key: String) { values.remove(key) }
    fun method_33133() = values.isEmpty()
    fun copy() = class_2487().also { it.values.putAll(values) }

    override fun equals(other: Any?) = other is class_2487 && other.values == values
    override fun hashCode() = values.hashCode()
    override fun toString() = values.entries.joinToString(",", "{", "}") { "${it.key}:\"${it.value}\"" }
}
