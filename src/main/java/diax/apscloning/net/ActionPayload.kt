/*
 * Wraps a type and an arg string as a custom payload identified under the mod's "action" path,
 * with a codec that carries both strings.
 */
package diax.apscloning.net

import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

data class ActionPayload(val type: String, val arg: String) : class_8710 {
    override fun method_56479(): class_8710.class_9154<out class_8710> = ID

    companion object {
        val ID: class_8710.class_9154<ActionPayload> = class_8710.class_9154(id("action"))

        val CODEC: class_9139<class_9129, ActionPayload> =
            class_9139.method_56438<class_9129, ActionPayload>(
                { v, buf ->
                    buf.method_10814(v.type)
                    // The decoder reads type before arg, so this write order must stay matched.
                    buf.method_10814(v.arg)
                },
                { buf -> ActionPayload(buf.method_19772(), buf.method_19772()) },
            )
    }
}
