/*
 * Checks that the EventBus accessors getInstance, instance, Companion.getDefault and
 * sharedInstance all reach one bus. A listener added with register receives every posted event, a
 * listener subscribed for String receives only strings, and unsubscribing stops delivery. A second
 * test checks that postDelayed delivers on the main looper at exactly its delay. tearDown removes
 * both listeners so the shared bus does not keep them for later tests.
 */
package eventbus

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EventBusTest {
    private val all = mutableListOf<Any>()
    private val strings = mutableListOf<Any>()
    /**
     * The listeners are fields so that tearDown can remove the same instances.
     */
    private val allListener = EventBus.EventListener { all.add(it) }
    private val stringListener = EventBus.EventListener { strings.add(it) }

    @After
    fun tearDown() {
        EventBus.getInstance().unregister(allListener)
        EventBus.getInstance().unsubscribe(String::class.java, stringListener)
    }

    @Test
    fun oneBusUnderEveryAccessorAndTypedSubscriptionsGetOnlyTheirType() {
        // As App (getInstance) and PageActivity (instance, typed) register ...
        EventBus.getInstance().register(allListener)
        EventBus.instance.subscribe(String::class.java, stringListener)
        // ... and MainActivity (Companion.getDefault) and FavoriteButton (sharedInstance) post.
        EventBus.Companion.getDefault().post("deeplink")
        EventBus.sharedInstance.post(42)

        // Events arrive in the order they were posted.
        assertEquals(listOf("deeplink", 42), all)
        assertEquals(listOf("deeplink"), strings)

        EventBus.getInstance().unsubscribe(String::class.java, stringListener)
        EventBus.getInstance().post("after")
        // "after" is a String, yet it is not added once the listener is unsubscribed.
        assertEquals(listOf("deeplink"), strings)
    }

    @Test
    fun delayedPostArrivesOnTheMainLooperAfterItsDelay() {
        EventBus.getInstance().register(allListener)
        EventBus.getDefault().postDelayed("deeplink", 1000)

        // Nothing arrives at 999 ms and the next millisecond delivers the event, so the delay is
        // neither shortened nor extended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(emptyList<Any>(), all)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf("deeplink"), all)
    }
}
