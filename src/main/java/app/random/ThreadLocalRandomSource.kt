/*
 * Backs RandomSource with the calling thread's ThreadLocalRandom.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import random.RandomSource

class ThreadLocalRandomSource : RandomSource() {
    override val random: Random
        get() = ThreadLocalRandom.current()

    /**
     * Includes from, excludes to; from must be less than to.
     */
    override fun nextIntInRange(from: Int, to: Int): Int =
        ThreadLocalRandom.current().nextInt(from, to)
}
