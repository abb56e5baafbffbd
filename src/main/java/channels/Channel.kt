package channels

import java.util.concurrent.Executor
import state.Job

/** Supplied by the caller. */
fun interface ChannelTask {

    /**
     * Through a ChannelBinding this runs on the channel's dispatcher; IndexedTask runs it
     * directly.
     */
    fun process()
}

/** A task and its dispatcher. */
class Channel(@JvmField val dispatcher: Executor, @JvmField val task: ChannelTask)

/** Fires a channel. */
class ChannelBinding(@JvmField val channel: Channel)

/** A call with a time limit. */
class DelayedCall(@JvmField val handle: Job?, @JvmField var scheduled: Any?)
