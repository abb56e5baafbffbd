package state

/** A job's state. */
class JobState(@JvmField var completed: Boolean, @JvmField var cancelled: Boolean)

/** A job's handle. */
class Job(@JvmField val state: JobState) {

    /**
     * Sets only cancelled; completed is left unchanged.
     */
    fun cancel() { state.cancelled = true }
}
