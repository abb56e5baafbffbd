/*
 * Throws IllegalStateException with the given message whenever the condition is false.
 */
package checks

/** Internal checks. */
object Assertions {

    @JvmStatic
    fun check(message: String, condition: Boolean) { if (!condition) throw IllegalStateException(message) }
}
