/*
 * Gives each thread its own java.util.Random, created the first time that thread uses it.
 */
package random

import java.util.Random

/**
 * A thread-local random generator.
 */
internal class PlatformRandom : RandomSourceBase() {
    private val storage = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override fun currentRandom(): Random = storage.get()
}
