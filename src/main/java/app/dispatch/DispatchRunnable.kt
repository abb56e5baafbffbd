/*
 * Runs one of many unrelated actions, picked by the integer kind given at construction, against a
 * target object that each branch casts to the type it expects. No check comes before a cast, so a
 * target that does not match its kind fails with a ClassCastException at run time. Kinds 9 and 8
 * reschedule themselves: each builds a new DispatchRunnable with the same target and kind and
 * hands it to a work queue, so one run starts a repeating cycle. Other branches pass their work on
 * to executors, channel dispatchers or task listeners instead of doing it inline.
 */
package app.dispatch

import Log.Logger

import activity.RunnableSlot
import activity.StateKeeper

import actions.TaskAction

import android.net.ConnectivityManager

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import auth.User

import callbacks.ResultSink

import channels.Channel
import channels.ChannelBinding
import channels.ChannelTask
import channels.DelayedCall

import checks.Assertions

import com.google.android.gms.tasks.Task

import functions.TaskFunction

import listeners.Callback

import model.ValueHolder

import mutations.MutationBatch

import network.ConnectivityListener

import pipeline.TaskBundle

import remote.OnlineMonitor
import remote.Stream
import remote.StreamState
import remote.StreamTask
import remote.ValueSource

import scheduling.FlutterStartup
import scheduling.GcScheduler

import storage.GarbageCollector
import storage.IndexBackfiller
import storage.MutationQueue
import storage.RowCallback
import storage.SqliteDatabase

import streams.StreamCallback

import timers.DispatchIos

import work.TimerId
import work.WorkQueue

import java.util.HashSet

/**
 * kind picks the branch in run, and target is the object that branch acts on; target is cast only
 * inside run, never at construction.
 */
class DispatchRunnable(@JvmField val target: Any?, @JvmField val kind: Int) :
    Runnable {

    // The third argument is accepted but not stored.
    constructor(kind: Int, target: Any?, extra: Any?) : this(target, kind)

    /**
     * kind is matched by value against 0 through 18; any other value, negatives included, falls to
     * the else branch, which treats target as a ConnectivityListener.
     */
    override fun run() {

        when (kind) {

            18-> {
                (target as io.flutter.plugin.platform.i_2).c(false)
            }

            17 -> {
                val data: DispatchIos = target as DispatchIos
                val queue = data.third as WorkQueue
                // The thread check comes before the null test, so it is made even when data.second
                // is null and the runnable is skipped.
                queue.verifyThread()
                if (data.second != null) {
                    // markDone runs before data.first, so it has already happened if that runnable
                    // throws.
                    data.markDone()
                    (data.first as Runnable).run()
                }
            }

            16 -> {
                val throwable = target as Throwable

                // Never returns normally: an OutOfMemoryError is rethrown as a new
                // OutOfMemoryError carrying a message, with the original kept as its cause, and
                // any other throwable is wrapped in a RuntimeException; both come out of run on
                // whatever thread executes this runnable.
                if (throwable is OutOfMemoryError) {
                    val oomError = OutOfMemoryError(
                        "Firestore (26.2.0) ran out of memory. Check your queries to "
                                + "make sure they are not loading an excessive amount of data."
                    )
                    oomError.initCause(throwable)
                    throw oomError
                } else {
                    throw RuntimeException(
                        "Internal error in Cloud Firestore (26.2.0).", throwable
                    )
                }
            }

            15 -> {
                val monitor = target as OnlineMonitor
                // Clears the timeout reference, asserts that the monitor is still in state 1,
                // reports the failure message and then moves the monitor to state 3.
                monitor.timeout = null

                Assertions.check(
                    "Timer should be canceled if we transitioned to a "
                            + "different state.",
                    monitor.state == 1
                )

                monitor.reportFailure(
                    "Backend didn't respond within 10 seconds\n")
                monitor.transitionTo(3)
            }

            14 -> {
                val callback = target as StreamCallback
                val stream = callback.stream

                Logger.log(
                    1,
                    stream.javaClass.simpleName,
                    "(%x) Stream is open",
                    System.identityHashCode(stream)
                )

                // The stream is marked open and its backoff reset on each open; a health-check
                // timer is scheduled only when none is held, so repeated open callbacks do not
                // stack timers.
                stream.state = StreamState.Open
                stream.backoff.reset()

                if (stream.healthCheck == null) {
                    stream.healthCheck = stream.queue.schedule(
                        TimerId.HEALTH_CHECK_TIMEOUT,
                        Stream.HEALTH_CHECK_DELAY,
                        StreamTask(stream, 1))
                }
            }

            13 ->
                StateKeeper.refresh(target as StateKeeper)

            12 -> {
                val slot = target as RunnableSlot
                val pending = slot.pending
                if (pending != null) {
                    // pending is cleared only after it runs, so if it throws, slot.pending still
                    // holds it and a later run will call it again.
                    pending.run()
                    slot.pending = null
                }
            }

            11 -> {
                val owner = target as ProcessLifecycleOwner
                val registry = owner.registry

                // ON_PAUSE goes out only while resumedCounter is 0, and pauseSent records that it
                // was sent.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }

                // ON_STOP needs pauseSent to be true, and pauseSent is set only in the branch above,
                // so ON_STOP is never sent unless that branch has run at least once.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }

            10 -> {
                val coordinator: Coordinator = target as Coordinator
                // The one-element array is passed into RowCallback, so a flag set while forEach
                // walks the rows is visible here afterwards; if no row sets it, the whole rebuild
                // below is skipped.
                val shouldBuildOverlays = arrayOf<Boolean>(false)
                val database = coordinator.database as SqliteDatabase
                database.query("SELECT migration_name FROM data_migrations")
                    .forEach(RowCallback(shouldBuildOverlays, 1))

                if (shouldBuildOverlays[0]) {
                    // Collects each distinct uid that has queued mutations; use closes the cursor
                    // even if reading a row throws.
                    val userIds: MutableSet<String> = HashSet()
                    database
                        .query("SELECT DISTINCT uid FROM mutation_queues")
                        .cursor().use { rows ->
                            while (rows.moveToNext()) {
                                userIds.add(rows.getString(0))
                            }
                        }

                    val documentCache = database.documentCache
                    for (uid in userIds) {
                        val user = User(uid)

                        val mutations: MutationQueue = database.mutationQueueFor(user,
                            database.indexManagerFor(user))
                        // Keys from all of this user's batches go into one set, so a key touched
                        // by several batches is loaded only once by getAll.
                        val mutationKeys: MutableSet<Any?> = HashSet()
                        for (batch in mutations.items()) {
                            mutationKeys.addAll((batch as MutationBatch).keys())
                        }
                        val currentOverlays = database.overlayCacheFor(user)
                        val recalculator = OverlayRecalculator(documentCache,
                            mutations, currentOverlays,
                            database.indexManagerFor(user), 12)
                        recalculator.recalculate(
                            documentCache.getAll(mutationKeys))
                    }
                    // The migration row is deleted only after every user's overlays are
                    // recalculated, so an exception partway through the loop leaves the row in
                    // place for the next run.
                    database.execute(
                        "DELETE FROM data_migrations WHERE migration_name = ?",
                        "BUILD_OVERLAYS"
                    )
                }
            }

            9 -> {
                val scheduler = target as GcScheduler

                val local = scheduler.localStore
                val collector = scheduler.collector

                // Garbage collection runs inside a transaction before the next run is scheduled,
                // so a throw here stops the cycle.
                local.persistence
                    .runTransaction(
                        "Collect garbage",  Callback(
                            8,
                            local,
                            collector
                        ))
                scheduler.started = true
                val delay = GarbageCollector.INTERVAL
                // Reschedules this same scheduler with kind 9 after GarbageCollector.INTERVAL; the
                // new handle replaces scheduler.pending, which keeps the cycle going.
                scheduler.pending = scheduler.queue.schedule(
                    TimerId.GARBAGE_COLLECTION,
                    delay,
                    DispatchRunnable(scheduler, 9))
            }

            8 -> {
                val payload = target as DispatchIos
                val backfiller = payload.third as IndexBackfiller
                // The transaction result is cast to Int only for logging; the next run is then
                // scheduled on payload.second with kind 8, and its handle is stored in
                // payload.first.
                val documentsWritten: Any =
                    backfiller.persistence.runTransaction("Backfill Indexes", TaskAction(backfiller, 9)) as Int

                Logger.log(
                    1,
                    "IndexBackfiller",
                    "Documents written: %s", documentsWritten
                )
                val delay = IndexBackfiller.SCHEDULE_DELAY
                payload.first = (payload.second as WorkQueue).schedule(
                    TimerId.INDEX_BACKFILL,
                    delay,
                    DispatchRunnable(payload, 8))
            }

            7 -> {
                val binding = target as ChannelBinding
                val channel: Channel = binding.channel
                // The channel is not processed here; an IndexedTask is handed to the channel's own
                // dispatcher instead.
                channel.dispatcher.execute(IndexedTask(channel, 13))
            }

            6 -> (target as ChannelTask).process()

            5 -> {
                val call = target as DelayedCall
                val handle = call.handle

                if (handle != null) {
                    val state = handle.state
                    // Only a handle that is neither completed nor cancelled gets cancelled;
                    // scheduled is cleared afterwards whether or not a handle existed.
                    if (!state.completed && !state.cancelled) {
                        handle.cancel()
                    }
                }

                call.scheduled = null
            }

            4 -> {
                val bundle = target as TaskBundle
                val source = bundle.source as ValueSource
                // The source value is wrapped in a holder and passed to the function, and that
                // same holder goes to the completion callback, which runs on the queue's executor.
                val holder = ValueHolder(source.value)

                @Suppress("UNCHECKED_CAST")
                val result = (bundle.function as TaskFunction).apply(holder) as Task<Any?>
                result.addOnCompleteListener(
                    (bundle.queue as WorkQueue).executor,
                    Callback(5, bundle, holder))
            }

            3 -> {
                val sink = target as ResultSink
                sink.send(null)
            }

            2 -> {
                // Always ends with a ClassCastException.
                val entry = target as Map.Entry<*, *>
                entry.key!!.javaClass
                throw ClassCastException()
            }

            1 -> {
                val engine = target as FlutterStartup
                val jni = engine.host.jni
                jni.prefetchDefaultFontManager()
            }

            0 -> {
                val executor = target as OperationExecutor
                executor.execute(null)
            }

            else -> {
                val listener = target as ConnectivityListener
                val sink = listener.sink
                val cm = listener.connectivity.manager as ConnectivityManager
                // activeNetwork can be null when no network is connected; whatever
                // getNetworkCapabilities returns, null included, is passed on to
                // describeCapabilities.
                val active = cm.getNetworkCapabilities(cm.activeNetwork)
                sink.send(Coordinator.describeCapabilities(active))
            }
        }
    }
}
