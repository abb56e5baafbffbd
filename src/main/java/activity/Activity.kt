package activity

import java.util.function.Supplier

/** A back gesture's event. */
class BackEvent

/** Holds a pending runnable. */
class RunnableSlot(@JvmField var pending: Runnable? = null)

/** Keeps a state read from its source. */
class StateKeeper(private val source: Supplier<*>) {

    /**
     * Read once when built; only refresh reads the source again.
     */
    @JvmField
    var state: Any? = source.get()

    companion object {

        @JvmStatic
        fun refresh(keeper: StateKeeper) { keeper.state = keeper.source.get() }
    }
}
