/*
 * Formats the message with String.format and logs it as a warning above level 1, otherwise as
 * debug.
 */
package Log

import android.util.Log

/** Logs through android.util.Log. */
object Logger {

    @JvmStatic
    fun log(level: Int, tag: String, format: String, vararg args: Any?) {
        val message = String.format(format, *args)
        if (level > 1) Log.w(tag, message) else Log.d(tag, message)
    }
}
