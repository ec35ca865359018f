package conversion

import kotlin.math.roundToInt

object SecondsConverter {
    /**
     * Fractional seconds to whole seconds, rounded to the nearest, e.g. 90.6 gives 91.
     */
    fun toSeconds(seconds: Float): Int = seconds.roundToInt()
}
