package work

import app.dispatch.DispatchRunnable
import checks.Assertions
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import timers.DispatchIos

/** Names a delayed task. */
enum class TimerId { HEALTH_CHECK_TIMEOUT, GARBAGE_COLLECTION, INDEX_BACKFILL }

/** Runs work on one thread. */
class WorkQueue {

    /**
     * Set when the executor makes its single thread, so null before any task runs.
     */
    private var thread: Thread? = null

    @JvmField
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it).also { thread = it } }

    /**
     * Before the thread exists, this throws on any thread.
     */
    fun verifyThread() { Assertions.check("Not on the queue's thread", Thread.currentThread() === thread) }

    fun schedule(timerId: TimerId, delayMs: Long, runnable: Runnable): DispatchIos {
        // first is the runnable and third this queue.
        val task = DispatchIos(runnable, null, this)
        // The lock keeps the task from firing before its future is set.
        synchronized(task) {
            task.second = executor.schedule(
                { synchronized(task) { DispatchRunnable(task, 17).run() } }, delayMs, TimeUnit.MILLISECONDS)
        }
        return task
    }
}
