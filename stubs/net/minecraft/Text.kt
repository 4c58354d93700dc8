// Stand-in for Minecraft's chat text: Text (class_2561), MutableText (class_5250), Formatting (class_124) and
// Identifier (class_2960).
package net.minecraft

/** Formatting: the chat colours that the mod uses. */
enum class class_124 {
    field_1060, // GREEN
    field_1061, // RED
    field_1065, // GOLD
    field_1068, // WHITE
    field_1075, // AQUA
    field_1080; // GRAY

    val colorName: String get() = listOf("green", "red", "gold", "white", "aqua", "gray")[ordinal]
}

/** Text: a literal string, or a translation key resolved from the loaded lang files. */
interface class_2561 {
    /** The string a player reads. */
    fun getString(): String

    companion object {
        /** The translations of the loaded lang files, by key. */
        val language = HashMap<String, String>()

        fun method_43470(text: String): class_5250 = class_5250 { text }
        fun method_43471(key: String): class_5250 = class_5250 { language[key] ?: key }
    }
}

/** MutableText: a text that takes a formatting. */
class class_5250(private val content: () -> String) : class_2561 {
    var formatting: class_124? = null
        private set

    fun method_27692(formatting: class_124): class_5250 { this.formatting = formatting; return this }
    override fun getString() = content()
    override fun toString() = getString()
}

/** Identifier: namespace and path. */
data class class_2960(val namespace: String, val path: String) {
    fun method_12832() = path
    override fun toString() = "$namespace:$path"

    companion object {
        fun method_60655(namespace: String, path: String) = class_2960(namespace, path)

        /** "ns:path", or a bare path in the minecraft namespace. */
        fun method_60654(id: String): class_2960 {
            val i = id.indexOf(':')
            return if (i < 0) class_2960("minecraft", id) else class_2960(id.substring(0, i), id.substring(i + 1))
        }
    }
}
