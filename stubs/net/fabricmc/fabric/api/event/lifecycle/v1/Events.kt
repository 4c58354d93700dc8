// Stand-in for Fabric API's server lifecycle and tick events.
package net.fabricmc.fabric.api.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.server.MinecraftServer

/**
 * Unlike Fabric, this stub lacks SERVER_STARTING and SERVER_STOPPED.
 */
object ServerLifecycleEvents {
    @JvmField val SERVER_STARTED = Event<ServerStarted>()
    @JvmField val SERVER_STOPPING = Event<ServerStopping>()

    fun interface ServerStarted { fun onServerStarted(server: MinecraftServer) }
    fun interface ServerStopping { fun onServerStopping(server: MinecraftServer) }
}

object ServerTickEvents {
    @JvmField val END_SERVER_TICK = Event<EndTick>()

    fun interface EndTick { fun onEndTick(server: MinecraftServer) }
}
