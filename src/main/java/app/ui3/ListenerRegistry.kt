/*
 * Pairs each ListenerHolder with its callback so they all attach together on resume and detach
 * together on pause.
 */
package app.ui3

import listener.ListenerHolder

class ListenerRegistry {
    private val listeners = HashMap<ListenerHolder<Any>, Any>()

    fun resumeAll() {
        listeners.forEach { (listener, callback) ->
            listener.attach(callback)
        }
    }

    fun pauseAll() {
        listeners.forEach { (listener) ->
            listener.detach()
        }
    }

    fun addListener(listener: ListenerHolder<Any>, callback: Any) {
        listeners[listener] = callback
        // Every holder is attached again, not only the one just added.
        resumeAll()
    }
}
