/*
 * Sets up the mod by loading config, registering items and GUI networking, and then hooking
 * commands, server lifecycle, ticks and player joins into Fabric events. Player state is loaded
 * when the server starts and saved when it stops. Once a second, the clone engine runs, and each
 * player it returns gets a machine GUI refresh.
 */
package diax.apscloning

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object ApsCloning : ModInitializer {
    const val MOD_ID = "aps_cloning"

    val logger: Logger = LoggerFactory.getLogger(MOD_ID)

    /**
     * Counts server ticks so that the engine runs only on multiples of 20.
     */
    private var tickCounter = 0

    override fun onInitialize() {
        ClonerConfig.load()
        CloningItems.register()
        MachineGui.registerNetworking()

        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            CloningCommands.register(dispatcher)
        }

        ServerLifecycleEvents.SERVER_STARTED.register { server ->
            PlayerStateStore.load(server)
        }
        ServerLifecycleEvents.SERVER_STOPPING.register {
            PlayerStateStore.save()
        }

        ServerTickEvents.END_SERVER_TICK.register { server ->
            tickCounter++
            // run the clone engine once per second (20 ticks)
            if (tickCounter % 20 == 0) {
                // At ticks 20, 40, 60 and so on, every player in the list that tick() returns is
                // refreshed.
                for (p in CloneEngine.tick(server)) MachineGui.refresh(p)
            }
        }

        ServerPlayConnectionEvents.JOIN.register { handler, _, _ ->
            CloneEngine.deliverOnJoin(handler.field_14140)
        }

        logger.info("APS Cloning loaded.")
    }
}
