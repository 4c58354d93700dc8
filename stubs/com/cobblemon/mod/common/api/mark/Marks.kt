// Stand-in for Cobblemon's marks: a Mark, and Marks, the loaded marks by identifier.
package com.cobblemon.mod.common.api.mark

import com.cobblemon.mod.common.Cobblemon
import net.minecraft.class_2960

class Mark(val identifier: class_2960) {
    override fun toString() = identifier.toString()
}

object Marks {
    private val byId: Map<class_2960, Mark> by lazy {
        Cobblemon.data.getAsJsonArray("marks").map { class_2960.method_60654(it.asString) }.associateWith { Mark(it) }
    }

    /** Null for an unknown identifier. */
    fun getByIdentifier(id: class_2960): Mark? = byId[id]
}
