// Stand-in for androidx.lifecycle's ProcessLifecycleOwner, whose counters are private, and its LifecycleRegistry.
package androidx.lifecycle

/** Keeps the events sent. */
class LifecycleRegistry {

    @JvmField val events = ArrayList<Lifecycle.Event>()

    /**
     * Only records the event; the real registry also moves its state and notifies observers.
     */
    fun handleLifecycleEvent(event: Lifecycle.Event) { events.add(event) }
}

/** Counts started and resumed activities. */
class ProcessLifecycleOwner {
    @JvmField var startedCounter = 0
    @JvmField var resumedCounter = 0
    @JvmField var pauseSent = false
    @JvmField var stopSent = false
    @JvmField val registry = LifecycleRegistry()
}
