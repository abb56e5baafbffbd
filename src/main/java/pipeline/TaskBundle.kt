package pipeline

import storage.MutationQueue

/** As a mutation queue, source is its batches. */
class TaskBundle(@JvmField val source: Any?, @JvmField val function: Any?, @JvmField val queue: Any?) :
    MutationQueue {

    /**
     * Returns source itself, uncopied; a source that is not an ArrayList throws
     * ClassCastException.
     */
    override fun items() = source as ArrayList<*>
}
