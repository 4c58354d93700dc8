// Stand-in for Minecraft's network types: PacketByteBuf (class_2540) over a Netty buffer, RegistryByteBuf
// (class_9129), PacketCodec (class_9139) and CustomPayload (class_8710) with its Id (class_9154).
package net.minecraft

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import java.nio.charset.StandardCharsets

open class class_2540(val buf: ByteBuf) {
    fun method_10804(value: Int): class_2540 {
        var v = value
        while (v and 0x7F.inv() != 0) { buf.writeByte((v and 0x7F) or 0x80); v = v ushr 7 }
        buf.writeByte(v)
        return this
    }

    fun method_10816(): Int {
        var value = 0
        var shift = 0
        while (true) {
            val b = buf.readByte().toInt()
            value = value or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) return value
            shift += 7
            if (shift > 28) throw IllegalStateException("VarInt too big")
        }
    }

    /**
     * Writes strings of any length, unlike Minecraft, which throws when a string exceeds its
     * maximum length.
     */
    fun method_10814(value: String): class_2540 {
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        method_10804(bytes.size)
        buf.writeBytes(bytes)
        return this
    }

    /**
     * Reads any length the VarInt prefix gives, with no limit check, unlike Minecraft, which
     * throws on strings over its maximum length.
     */
    fun method_19772(): String {
        val n = method_10816()
        val bytes = ByteArray(n).also { buf.readBytes(it) }
        return String(bytes, StandardCharsets.UTF_8)
    }

    fun method_52964(value: Boolean): class_2540 { buf.writeBoolean(value); return this }
    fun readBoolean() = buf.readBoolean()
    fun method_52974(value: Long): class_2540 { buf.writeLong(value); return this }
    fun readLong() = buf.readLong()
}

class class_9129(buf: ByteBuf = Unpooled.buffer()) : class_2540(buf)

/** Writes a value to a buffer and reads it back. */
interface class_9139<B, V> {
    fun encode(buf: B, value: V)
    fun decode(buf: B): V

    companion object {
        fun <B, V> method_56438(encoder: (V, B) -> Unit, decoder: (B) -> V): class_9139<B, V> = object : class_9139<B, V> {
            override fun encode(buf: B, value: V) = encoder(value, buf)
            override fun decode(buf: B) = decoder(buf)
        }
    }
}

interface class_8710 {
    fun method_56479(): class_9154<out class_8710>

    class class_9154<T : class_8710>(val id: class_2960)
}
