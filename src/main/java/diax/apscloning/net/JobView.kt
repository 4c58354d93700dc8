/*
 * Writes and reads a job's name, remainingMs and totalMs through class_2540, with read mirroring
 * write's field order.
 */
package diax.apscloning.net

import net.minecraft.class_2540

data class JobView(val name: String, val remainingMs: Long, val totalMs: Long) {
    fun write(b: class_2540) {
        b.method_10814(name)
        b.method_52974(remainingMs)
        b.method_52974(totalMs)
    }

    companion object {
        fun read(b: class_2540) = JobView(b.method_19772(), b.readLong(), b.readLong())
    }
}
