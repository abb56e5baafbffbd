/*
 * Holds a pending online timeout and a numeric state, and logs backend failures as warnings.
 */
package remote

import Log.Logger

/** State 1 is unknown, 3 offline. */
class OnlineMonitor {

    @JvmField
    var timeout: Any? = null

    @JvmField
    var state = 1

    fun reportFailure(reason: String) { Logger.log(2, "OnlineMonitor", "Could not reach the backend: %s", reason) }

    fun transitionTo(state: Int) { this.state = state }
}
