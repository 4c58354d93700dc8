package diax.apscloning

import net.minecraft.class_124
import net.minecraft.class_1297
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_1836
import net.minecraft.class_1937
import net.minecraft.class_2561
import net.minecraft.class_3222

/**
 * An item of this mod. Permanent ones bind to the first player holding them (when binding is enabled)
 * and show their owner in the tooltip.
 */
class KeyItem(settings: class_1792.class_1793, val permanent: Boolean) : class_1792(settings) {
    // Bind an unowned permanent item to the server player carrying it.
    override fun method_7888(stack: class_1799, world: class_1937, entity: class_1297, slot: Int, selected: Boolean) {
        super.method_7888(stack, world, entity, slot, selected)
        // Runs every inventory tick. It binds only in the server world, for a server player, while
        // the stack has no owner, so the first holder keeps it.
        if (permanent
            && !world.field_9236
            && entity is class_3222
            && ClonerConfig.current.bindPermanentItems
            && ItemBinding.ownerOf(stack) == null
        ) ItemBinding.bind(stack, entity)
    }

    override fun method_7851(
        stack: class_1799,
        context: class_1792.class_9635,
        tooltip: MutableList<class_2561>,
        type: class_1836,
    ) {
        super.method_7851(stack, context, tooltip, type)
        // Single-use items never show an owner line.
        if (!permanent) return
        val owner = ItemBinding.ownerName(stack)
        // The owner is shown even when binding is disabled in the config.
        tooltip += if (owner != null) class_2561.method_43470("Bound to $owner").method_27692(class_124.field_1065)
        else class_2561.method_43470("Binds to the first player who holds it").method_27692(class_124.field_1080)
    }
}
