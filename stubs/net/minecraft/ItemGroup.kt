// Stand-in for Minecraft's ItemGroup (class_1761), its Builder (class_7913) and Entries (class_7704): a
// creative tab with a title, an icon and the items its entries callback adds.
package net.minecraft

class class_1761(
    val displayName: class_2561,
    private val icon: () -> class_1799,
    private val entries: (Any?, class_7704) -> Unit,
) {
    fun icon() = icon.invoke()

    /** The tab's items, in the order the entries callback adds them. */
    fun items(): List<class_1792> = mutableListOf<class_1792>().also { list -> entries(null) { list += it } }

    fun interface class_7704 {
        fun method_45421(item: class_1792)
    }

    class class_7913 {
        private var name: class_2561 = class_2561.method_43470("")
        private var icon: () -> class_1799 = { class_1799(class_7923.AIR) }
        private var entries: (Any?, class_7704) -> Unit = { _, _ -> }

        fun method_47321(name: class_2561) = apply { this.name = name }
        fun method_47320(icon: () -> class_1799) = apply { this.icon = icon }
        fun method_47317(entries: (Any?, class_7704) -> Unit) = apply { this.entries = entries }
        fun method_47324() = class_1761(name, icon, entries)
    }
}
