// Stand-in for androidx.lifecycle's process lifecycle classes.
package androidx.lifecycle

/** A lifecycle event. */
enum class m_2 { ON_PAUSE, ON_STOP }

/** Keeps the events sent. */
class LifecycleRegistry {

    @JvmField val events = ArrayList<m_2>()

    fun e(event: m_2) { events.add(event) }
}

/** a counts started activities, b resumed ones. */
class F_2 {
    @JvmField var a = 0
    @JvmField var b = 0
    @JvmField var c = false
    @JvmField var d = false
    @JvmField val f = LifecycleRegistry()
}
