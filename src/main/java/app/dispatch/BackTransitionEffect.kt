package app.dispatch

import activity.BackEvent

import android.view.ViewGroup

/**
 * Base for effects driven by a back gesture; subclasses must implement only execute.
 */
abstract class BackTransitionEffect {

    @JvmField
    var isRunning: Boolean = false

    /** Receives a back event for the container; does nothing by default. */
    open fun updateBackProgress(backEvent: BackEvent, container: ViewGroup) {}

    /** Does nothing by default. */
    open fun cancelBackProgress(container: ViewGroup) {}

    abstract fun execute(container: ViewGroup?)
}
