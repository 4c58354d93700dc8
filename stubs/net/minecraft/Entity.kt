// Stand-in for Minecraft's world and player: Entity (class_1297), World (class_1937), ServerWorld (class_3218),
// BlockPos (class_2338), PlayerInventory (class_1661), ServerPlayerEntity (class_3222) and
// ServerPlayNetworkHandler (class_3244).
package net.minecraft

import com.mojang.authlib.GameProfile
import net.minecraft.server.MinecraftServer

open class class_1297

open class class_1937(@JvmField val field_9236: Boolean)

class class_3218(val server: MinecraftServer, id: class_2960) : class_1937(false) {
    private val key = class_5321<class_1937>(id)
    fun method_27983() = key
}

data class class_2338(val x: Int, val y: Int, val z: Int) {
    fun method_10263() = x
    fun method_10264() = y
    fun method_10260() = z
}

/** The 36 main slots; slot 0 is the selected hotbar slot, the main hand. */
class class_1661 {
    private val slots = MutableList(36) { class_1799(class_7923.AIR, 0) }

    fun method_5439() = slots.size
    fun method_5438(slot: Int) = slots[slot]

    /** Puts the stack on stacks it matches, then into empty slots; returns how many did not fit. */
    fun insert(stack: class_1799): Int {
        var left = stack.count
        for (s in slots) if (left > 0 && !s.isEmpty && s.canStackWith(stack)) {
            val n = minOf(left, s.item.maxCount - s.count)
            if (n > 0) { s.increment(n); left -= n }
        }
        for (i in slots.indices) if (left > 0 && slots[i].isEmpty) {
            val n = minOf(left, stack.item.maxCount)
            slots[i] = stack.copyWithCount(n)
            left -= n
        }
        return left
    }
}

class class_3222(
    val server: MinecraftServer,
    private val profile: GameProfile,
    val opLevel: Int,
    var world: class_3218,
) : class_1297() {
    var pos = class_2338(0, 64, 0)
    private val inventory = class_1661()
    /** This player's game client, the other end of the connection. */
    val client = class_310(this)

    fun method_5667() = profile.id
    fun method_7334() = profile
    fun method_7353(text: class_2561, overlay: Boolean) = server.tell(profile.name, text)
    fun method_5687(level: Int) = opLevel >= level
    fun method_51469() = world
    fun method_24515() = pos
    fun method_31548() = inventory
    fun method_6047() = inventory.method_5438(0)
}

class class_3244(@JvmField val field_14140: class_3222)
