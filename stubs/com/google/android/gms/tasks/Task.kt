// Stand-in for Google Play services' tasks.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

/** A task complete with a result or an exception. */
class Task<T>(@JvmField val result: T?, private val exception: Exception?) {

    val isSuccessful get() = exception == null

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> {
        // Stub tasks are always complete, so the listener is posted at once; a real Task posts it
        // on completion.
        executor.execute { listener.onComplete(this) }
        return this
    }
}

/** Told when a task completes. */
fun interface OnCompleteListener<T> {

    fun onComplete(task: Task<T>)
}
