package app.learning

import kotlin.math.max
import kotlin.math.min

/**
 * A level between 0 and a maximum (the volume) moved by drag distances: 1000 px of drag span the
 * whole range, as with the screen brightness.
 */
class ScaledValue {
    private var value = 0f
    private var maxValue = 0f

    fun setRange(current: Int, max: Int) {
        maxValue = max.toFloat()
        setValue(current)
    }

    fun setValue(value: Int) {
        this.value = max(0f, min(maxValue, value.toFloat()))
    }

    fun adjustBy(delta: Float) {
        value = max(0f, min(maxValue, value + delta / 1000f * maxValue))
    }

    fun getValue(): Float = value
}
