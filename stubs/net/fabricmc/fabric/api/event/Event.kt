// Stand-in for Fabric API's Event: the listeners registered for one kind of event, which the host calls.
package net.fabricmc.fabric.api.event

class Event<T> {
    val listeners = mutableListOf<T>()

    fun register(listener: T) { listeners += listener }
}
