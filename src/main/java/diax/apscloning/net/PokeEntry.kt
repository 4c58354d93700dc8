/*
 * Serialises a Pokémon's uuid, name, form, level, type list, where string, restricted flag and
 * cloneName through class_2540, and read takes them back in write's exact sequence.
 */
package diax.apscloning.net

import net.minecraft.class_2540

/** A Pokémon entry sent over the network. */
data class PokeEntry(
    val uuid: String,
    val name: String,
    val form: String,
    val level: Int,
    val types: List<String>,
    val where: String,
    val restricted: Boolean,
    val cloneName: String,
) {
    fun write(b: class_2540) {
        b.method_10814(uuid)
        b.method_10814(name)
        b.method_10814(form)
        b.method_10804(level)
        // The list is written length-first, so ["grass", "poison"] goes out as 2 and then both
        // strings, and an empty list as just 0.
        b.method_10804(types.size)
        types.forEach { b.method_10814(it) }
        b.method_10814(where)
        b.method_52964(restricted)
        b.method_10814(cloneName)
    }

    companion object {
        fun read(b: class_2540): PokeEntry {
            val uuid = b.method_19772()
            val name = b.method_19772()
            val form = b.method_19772()
            val level = b.method_10816()
            // List(n) runs the reader n times in index order, so the type strings keep their sent
            // order.
            val types = List(b.method_10816()) { b.method_19772() }
            val where = b.method_19772()
            val restricted = b.readBoolean()
            val cloneName = b.method_19772()
            return PokeEntry(uuid, name, form, level, types, where, restricted, cloneName)
        }
    }
}
