// Stand-in for Fabric API's client networking: the client's receivers, and sending to the server from the
// client whose input is being handled.
package net.fabricmc.fabric.api.client.networking.v1

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_8710

object ClientPlayNetworking {
    private val receivers = HashMap<class_2960, PlayPayloadHandler<*>>()

    /** The client that is running now: the one receiving a payload or handling its player's input. */
    var current: class_310? = null

    fun interface PlayPayloadHandler<T : class_8710> {
        fun receive(payload: T, context: Context)
    }

    class Context(private val client: class_310) {
        fun client() = client
    }

    fun <T : class_8710> registerGlobalReceiver(id: class_8710.class_9154<T>, handler: PlayPayloadHandler<T>): Boolean =
        receivers.putIfAbsent(id.id, handler) == null

    fun send(payload: class_8710) {
        val client = current ?: throw IllegalStateException("No client is running")
        ServerPlayNetworking.receive(client.player, payload)
    }

    /** Runs [action] as [client]. */
    fun <R> runAs(client: class_310, action: () -> R): R {
        val before = current
        current = client
        try { return action() } finally { current = before }
    }

    @Suppress("UNCHECKED_CAST")
    fun receive(client: class_310, payload: class_8710) {
        val handler = receivers[payload.method_56479().id] as PlayPayloadHandler<class_8710>? ?: return
        runAs(client) { handler.receive(payload, Context(client)) }
    }
}
