package timers

/** Three values; second is a delayed task's future. */
class DispatchIos(@JvmField var first: Any?, @JvmField var second: Any?, @JvmField var third: Any?) {

    /**
     * Clears only the future; first and third stay.
     */
    fun markDone() { second = null }
}
