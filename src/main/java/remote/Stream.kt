package remote

import timers.DispatchIos
import work.WorkQueue

/** A stream's states. */
enum class StreamState { Initial, Open }

/** A reconnect delay. */
class Backoff(@JvmField var delay: Long = 1000) {

    /**
     * Sets 0, not the initial 1000.
     */
    fun reset() { delay = 0 }
}

/** A stream to the backend. */
class Stream(@JvmField val queue: WorkQueue) {

    @JvmField
    var state = StreamState.Initial

    @JvmField
    val backoff = Backoff()

    @JvmField
    var healthCheck: DispatchIos? = null

    companion object {
        /**
         * Ten seconds, in milliseconds.
         */
        const val HEALTH_CHECK_DELAY = 10_000L
    }
}

/** A stream's health check. */
class StreamTask(@JvmField val stream: Stream, kind: Int) : Runnable {

    override fun run() {
        // Cleared whether or not the stream is open; backoff resets only while open.
        stream.healthCheck = null
        if (stream.state == StreamState.Open) stream.backoff.reset()
    }
}
