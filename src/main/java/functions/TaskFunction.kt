package functions

import com.google.android.gms.tasks.Task
import model.ValueHolder

/** Supplied by the caller. */
fun interface TaskFunction {

    /**
     * Edits to holder.value are copied back only if the returned task succeeds.
     */
    fun apply(holder: ValueHolder): Task<*>
}
