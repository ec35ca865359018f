package app.exception

import java.lang.reflect.Method
import random.b_2
import random.c_2

/**
 * Adds suppressed exceptions by calling `addSuppressed` on a `Throwable` through reflection,
 * and only when that method is available.
 */
open class SuppressionHelper {

    /**
     * Reflective lookups of `Throwable.addSuppressed` and `Throwable.getSuppressed`;
     * each is null when the method is not found.
     */
    private object ThrowableMethods {
        /**
         * Resolved once, on first use of ThrowableMethods, and null where Throwable lacks the
         * method.
         */
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java.methods
            .firstOrNull { it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java }

        @JvmField
        @Suppress("unused")
        val getSuppressedMethod: Method? = Throwable::class.java.methods
            .firstOrNull { it.name == "getSuppressed" }
    }

    /**
     * Adds [exception] to the suppressed exceptions of [cause] if the method is available.
     * Does nothing otherwise.
     * @param cause The original exception.
     * @param exception The suppressed exception to add.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        val throwableMethods = ThrowableMethods
        // addSuppressed rejects a null exception or cause itself. Through reflection those errors
        // arrive wrapped in InvocationTargetException.
        throwableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Open, so subclasses can return another c_2.
     */
    open fun createStrategy(): c_2 {
        return b_2()
    }

}
