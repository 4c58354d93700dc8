package diax.apscloning.net

import diax.apscloning.ApsCloning
import net.minecraft.class_2960

// Identifier in the mod's namespace.
internal fun id(path: String): class_2960 = class_2960.method_60655(ApsCloning.MOD_ID, path)
