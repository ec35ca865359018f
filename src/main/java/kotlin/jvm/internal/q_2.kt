/*
 * Implements d_2 for a Java class. Equality and hash use only jClass, so moduleName never affects
 * either, and toString notes that Kotlin reflection is unavailable.
 */
package kotlin.jvm.internal

class q_2(
    private val jClass: Class<*>,
    private val moduleName: String
) : d_2 {

    override fun a(): Class<*> {
        return this.jClass
    }

    public override fun equals(other: Any?): Boolean {
        return other is q_2 && jClass == other.jClass
    }

    public override fun hashCode(): Int {
        return jClass.hashCode()
    }

    override fun toString(): String {
        return "$jClass (Kotlin reflection is not available)"
    }
}
