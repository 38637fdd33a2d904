// Stand-in for the framework's event: a small working replacement that calls its listeners on trigger.
package org.pelvilin.events

class Event<T>(val name: String = "<nameless-event>") {
    private val listeners = mutableListOf<(T) -> Unit>()

    fun listen(listener: (T) -> Unit): (T) -> Unit {
        listeners.add(listener)
        return listener
    }

    fun trigger(message: T) {
        for (l in listeners.toList()) l(message)
    }
}

/** Listens to every event of the list with one listener. */
fun <T> List<Event<T>>.listen(listener: (T) -> Unit) {
    for (e in this) e.listen(listener)
}
