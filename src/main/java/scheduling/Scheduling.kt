/*
 * Holds the state that engine startup and scheduled garbage collection act on; GcScheduler pairs a
 * store, a collector and a work queue with a started flag and the delayed task it has pending.
 */
package scheduling

import io.flutter.embedding.engine.FlutterJNI
import storage.GarbageCollector
import storage.LocalStore
import timers.DispatchIos
import work.WorkQueue

/** The engine's host. */
class FlutterHost(@JvmField val jni: FlutterJNI)

/** Starts a host's engine. */
class FlutterStartup(@JvmField val host: FlutterHost)

/** Schedules garbage collection. */
class GcScheduler(@JvmField val localStore: LocalStore, @JvmField val collector: GarbageCollector, @JvmField val queue: WorkQueue) {

    @JvmField
    var started = false

    @JvmField
    var pending: DispatchIos? = null
}
