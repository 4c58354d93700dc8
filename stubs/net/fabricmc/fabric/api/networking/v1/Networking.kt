// Stand-in for Fabric API's server networking: the payload type registries, the server's receivers, and the
// join event. A payload sent is written with its registered codec and read back on the other side.
package net.fabricmc.fabric.api.networking.v1

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_3244
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139
import net.minecraft.server.MinecraftServer

class PayloadTypeRegistry<B> private constructor(private val makeBuf: () -> B) {
    private val codecs = HashMap<class_2960, class_9139<B, out class_8710>>()

    fun <T : class_8710> register(id: class_8710.class_9154<T>, codec: class_9139<B, T>) {
        check(codecs.put(id.id, codec) == null) { "Payload ${id.id} is already registered" }
    }

    /** Writes the payload with its codec and reads it back, as the other side would receive it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : class_8710> transfer(payload: T): T {
        val id = payload.method_56479().id
        val codec = (codecs[id] ?: throw IllegalStateException("Payload $id is not registered")) as class_9139<B, T>
        val buf = makeBuf()
        codec.encode(buf, payload)
        return codec.decode(buf)
    }

    companion object {
        private val S2C = PayloadTypeRegistry { class_9129() }
        private val C2S = PayloadTypeRegistry { class_9129() }

        fun playS2C() = S2C
        fun playC2S() = C2S
    }
}

object ServerPlayNetworking {
    private val receivers = HashMap<class_2960, PlayPayloadHandler<*>>()

    fun interface PlayPayloadHandler<T : class_8710> {
        fun receive(payload: T, context: Context)
    }

    class Context(private val player: class_3222) {
        fun player() = player
    }

    fun <T : class_8710> registerGlobalReceiver(id: class_8710.class_9154<T>, handler: PlayPayloadHandler<T>): Boolean =
        receivers.putIfAbsent(id.id, handler) == null

    fun send(player: class_3222, payload: class_8710) =
        ClientPlayNetworking.receive(player.client, PayloadTypeRegistry.playS2C().transfer(payload))

    /** A payload from [player]'s client arrives. */
    @Suppress("UNCHECKED_CAST")
    fun receive(player: class_3222, payload: class_8710) {
        val decoded = PayloadTypeRegistry.playC2S().transfer(payload)
        val handler = receivers[decoded.method_56479().id] as PlayPayloadHandler<class_8710>? ?: return
        handler.receive(decoded, Context(player))
    }
}

object ServerPlayConnectionEvents {
    @JvmField val JOIN = Event<Join>()

    /** The packet sender is not modelled. */
    fun interface Join { fun onPlayReady(handler: class_3244, sender: Any?, server: MinecraftServer) }
}
