/*
 * Serialises an augment's key, label, icon, avail count and enabled flag to and from class_2540;
 * read must consume the fields in exactly the order write emits them.
 */
package diax.apscloning.net

import net.minecraft.class_2540

data class AugmentView(
    val key: String,
    val label: String,
    val icon: String,
    val avail: Int,
    val enabled: Boolean,
) {
    fun write(b: class_2540) {
        b.method_10814(key)
        b.method_10814(label)
        b.method_10814(icon)
        b.method_10804(avail)
        b.method_52964(enabled)
    }

    companion object {
        fun read(b: class_2540) =
            AugmentView(b.method_19772(), b.method_19772(), b.method_19772(), b.method_10816(), b.readBoolean())
    }
}
