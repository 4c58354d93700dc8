// Stand-in for Fabric Loader's FabricLoader: where the game keeps its config files. The host program sets it.
package net.fabricmc.loader.api

import java.nio.file.Path

class FabricLoader(val configDir: Path) {
    companion object {
        private var current: FabricLoader? = null

        @JvmStatic fun getInstance() = current ?: throw IllegalStateException("The game has not been launched")
        fun set(loader: FabricLoader) { current = loader }
    }
}
