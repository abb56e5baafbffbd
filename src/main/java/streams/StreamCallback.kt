package streams

import remote.Stream

/** Told when its stream opens. */
class StreamCallback(@JvmField val stream: Stream)
