/*
 * Registers a client receiver for StatePayload: a payload with openScreen set builds a new
 * CloningScreen and passes it to method_1507; otherwise a CloningScreen already held in field_1755
 * is updated, and any other value there drops the payload.
 */
package diax.apscloning.client

import diax.apscloning.net.StatePayload
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking

@Environment(EnvType.CLIENT)
object ApsCloningClient : ClientModInitializer {
    override fun onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(StatePayload.ID) { payload, ctx ->
            val mc = ctx.client()
            val current = mc.field_1755
            if (payload.openScreen) {
                mc.method_1507(CloningScreen(payload))
            } else if (current is CloningScreen) {
                current.update(payload)
            }
        }
    }
}
