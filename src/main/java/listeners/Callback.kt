/*
 * Plays one of two roles depending on which interface is called: get runs garbage collection on a
 * store, and onComplete copies a holder's value into a bundle's source.
 */
package listeners

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.function.Supplier
import model.ValueHolder
import pipeline.TaskBundle
import remote.ValueSource
import storage.GarbageCollector
import storage.LocalStore

/** Kind 8 collects garbage; kind 5 writes a holder back when its task succeeds. */
class Callback(kind: Int, @JvmField val a: Any?, @JvmField val b: Any?) : Supplier<Any?>, OnCompleteListener<Any?> {

    override fun get(): Any? = (b as GarbageCollector).collect(a as LocalStore)

    override fun onComplete(task: Task<Any?>) {
        // A failed task leaves the source unchanged.
        if (task.isSuccessful) ((a as TaskBundle).source as ValueSource).value = (b as ValueHolder).value
    }
}
