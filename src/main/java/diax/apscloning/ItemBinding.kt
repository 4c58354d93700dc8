package diax.apscloning

import java.util.UUID
import net.minecraft.class_1799
import net.minecraft.class_2487
import net.minecraft.class_3222
import net.minecraft.class_9279
import net.minecraft.class_9334

/**
 * The "binding" of the permanent items: the owner's UUID and name are stored in the stack's custom
 * data, and while binding is enabled in the config only that owner can use the item.
 */
object ItemBinding {
    private const val OWNER = "aps_owner"
    private const val OWNER_NAME = "aps_owner_name"

    private fun tag(stack: class_1799): class_2487? =
        stack.method_57824(class_9334.field_49628)?.method_57461()

    /**
     * A missing, empty or malformed owner all give null, so such a stack counts as unbound and
     * anyone may use it.
     */
    fun ownerOf(stack: class_1799): UUID? =
        tag(stack)?.method_10558(OWNER)?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { UUID.fromString(it) }.getOrNull() }

    fun ownerName(stack: class_1799): String? =
        tag(stack)?.method_10558(OWNER_NAME)?.takeIf { it.isNotEmpty() }

    fun bind(stack: class_1799, player: class_3222) {
        val t = tag(stack) ?: class_2487()
        t.method_10582(OWNER, player.method_5667().toString())
        t.method_10582(OWNER_NAME, player.method_7334().name)
        // The custom data component is always replaced with one built from the edited tag.
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(t))
    }

    /** Strip the owner from an item. Returns false if it had none. */
    fun unbind(stack: class_1799): Boolean {
        val t = tag(stack) ?: return false
        // A stack with only a name and no owner UUID counts as unbound.
        if (!t.method_10545(OWNER)) return false
        // The name goes with the owner so the tooltip never shows a stale owner.
        t.method_10551(OWNER); t.method_10551(OWNER_NAME)
        // Drop the component entirely once nothing else is left in it.
        if (t.method_33133()) stack.method_57381(class_9334.field_49628)
        else stack.method_57379(class_9334.field_49628, class_9279.method_57456(t))
        return true
    }

    fun usableBy(stack: class_1799, uuid: UUID): Boolean {
        // With binding off, every stack is usable, whatever owner it records.
        if (!ClonerConfig.current.bindPermanentItems) return true
        val owner = ownerOf(stack) ?: return true
        return owner == uuid
    }
}
