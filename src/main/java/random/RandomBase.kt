package random

import app.exception.PlatformRandomSource
import java.io.Serializable

/**
 * Base class for random number generators.
 */
abstract class RandomBase {
    /**
     * Returns an [Int] number from the random number generator.
     */
    abstract fun nextRawInt(): Int

    /**
     * Returns an [Int] number less than the specified [bound].
     */
    abstract fun nextIntBelow(bound: Int): Int

    /**
     * Returns an [Int] number greater than or equal to [from] and less than [until].
     */
    open fun nextIntInRange(from: Int, until: Int): Int {
        checkRange(from, until)
        // This can overflow. For example, from = -2_000_000_000 and until = 2_000_000_000 wraps to
        // a negative size.
        val size = until - from

        // Int.MIN_VALUE means a span of exactly 2^31, such as from Int.MIN_VALUE until 0, and it
        // is still a power of two.
        return if (size > 0 || size == Int.MIN_VALUE) {
            // A power of two keeps only its lowest set bit, so 8 and -8 == 8 gives nextBits(3).
            val rnd = if ((size and -size) == size) {
                nextBits(log2(size))
            } else {
                var value: Int
                do {
                    // ushr 1 gives a non-negative 31-bit value.
                    val bits = nextRawInt() ushr 1
                    value = bits % size
                } while (bits - value + (size - 1) < 0)
                value
            }
            from + rnd
        } else {
            // The span exceeds 2^31 and covers over half of all Ints, so fewer than two draws are
            // expected.
            var n: Int
            do {
                n = nextRawInt()
            } while (n !in from until until)
            n
        }
    }

    /**
     * Returns an [Int] number with the specified number of random [bits].
     */
    abstract fun nextBits(bits: Int): Int

    /**
     * The default random generator, delegating to the platform implementation.
     */
    companion object RandomDefault : RandomBase(), Serializable {

        /**
         * The platform-specific default implementation of random generator.
         */
        private val platformDefault: RandomBase = PlatformRandomSource.platformRandom()

        /**
         * Delegates to the platform generator, so the companion holds no random state of its own.
         */
        override fun nextBits(bits: Int): Int = platformDefault.nextBits(bits)
        override fun nextRawInt(): Int = platformDefault.nextRawInt()
        override fun nextIntBelow(bound: Int): Int = platformDefault.nextIntBelow(bound)

        override fun nextIntInRange(from: Int, until: Int): Int {
            return platformDefault.nextIntInRange(from, until)
        }

        // serialization support for default random
        private object SerializedRandomDefault : Serializable {
            /**
             * Deserialization yields the singleton, not a copy.
             */
            private fun readResolve(): Any = RandomDefault
        }

        /**
         * Writes a marker object instead of the platform generator.
         */
        private fun writeReplace(): Any =
            SerializedRandomDefault

    }

}
