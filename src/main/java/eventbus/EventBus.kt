package eventbus

import android.app.Application
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's one event bus. post() hands the event at once, on the posting thread, to every listener
 * registered for it; postDelayed() posts it later from the main thread.
 */
class EventBus private constructor() {

    fun interface EventListener {
        fun onEvent(event: Any)
    }

    /**
     * A listener registered for every event has type Any.
     */
    private data class Subscription(val type: Class<*>, val listener: EventListener)

    /**
     * Copied on write, so a listener may register or unregister while an event is being handed out.
     */
    private val subscriptions = CopyOnWriteArrayList<Subscription>()

    private var handler = Handler(Looper.getMainLooper())

    /**
     * Called by AppBase once its services are up, on the main thread; delayed posts then run on the
     * application's main looper.
     */
    fun attach(application: Application) {
        handler = Handler(application.mainLooper)
    }

    fun register(listener: EventListener) {
        subscribe(Any::class.java, listener)
    }

    fun unregister(listener: EventListener) {
        subscriptions.removeAll { it.listener == listener }
    }

    fun subscribe(listener: EventListener) {
        register(listener)
    }

    fun unsubscribe(listener: EventListener) {
        unregister(listener)
    }

    /**
     * The listener gets only events of this type.
     */
    fun subscribe(type: Class<*>, listener: EventListener) {
        subscriptions.addIfAbsent(Subscription(type, listener))
    }

    fun unsubscribe(type: Class<*>, listener: EventListener) {
        subscriptions.remove(Subscription(type, listener))
    }

    fun post(event: Any) {
        for (subscription in subscriptions) {
            if (subscription.type.isInstance(event)) {
                subscription.listener.onEvent(event)
            }
        }
    }

    fun postDelayed(event: Any, delayMillis: Long) {
        handler.postDelayed({ post(event) }, delayMillis)
    }

    companion object {
        @Volatile
        private var INSTANCE: EventBus? = null

        fun getInstance(): EventBus {
            if (INSTANCE == null) {
                synchronized(EventBus::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = EventBus()
                    }
                }
            }
            return INSTANCE!!
        }

        fun getDefault(): EventBus = getInstance()

        @get:JvmName("instance")
        val instance: EventBus
            get() = getInstance()

        val sharedInstance: EventBus
            get() = getInstance()
    }
}
