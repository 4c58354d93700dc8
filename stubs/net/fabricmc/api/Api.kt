// Stand-in for Fabric Loader's entrypoint interfaces and environment marker.
package net.fabricmc.api

fun interface ModInitializer {
    fun onInitialize()
}

fun interface ClientModInitializer {
    fun onInitializeClient()
}

enum class EnvType { CLIENT, SERVER }

@Retention(AnnotationRetention.RUNTIME)
annotation class Environment(val value: EnvType)
