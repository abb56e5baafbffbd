package mutations

/** The contents a batch writes to each key. */
class MutationBatch(@JvmField val writes: MutableMap<String, String>) {

    /**
     * A view of writes, not a copy; later writes appear in it.
     */
    fun keys(): Set<String> = writes.keys
}
