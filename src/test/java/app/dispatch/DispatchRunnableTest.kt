/*
 * Drives DispatchRunnable with one target per kind and checks the side effect expected of each
 * kind, using one WorkQueue and an in-memory SQLite database that are new for each test instance.
 * Helpers run a target once, wait for earlier queue work, check a scheduled future's remaining
 * delay, read one text column from all rows, and search the captured log.
 */
package app.dispatch

import activity.*
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.*
import callbacks.ResultSink
import channels.*
import com.google.android.gms.tasks.Task
import functions.TaskFunction
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.i_2
import java.io.IOException
import java.util.concurrent.*
import network.ConnectivityListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pipeline.TaskBundle
import remote.*
import scheduling.*
import state.*
import storage.*
import streams.StreamCallback
import timers.DispatchIos
import work.*

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {

    private val queue = WorkQueue()
    private val database = SqliteDatabase(SQLiteDatabase.create(null))

    private fun run(target: Any?, kind: Int) = DispatchRunnable(target, kind).run()

    // Submitting an empty task and waiting on it returns only after everything queued earlier on
    // the single thread has run.
    private fun drain() = queue.executor.submit {}.get()

    // Passes when the remaining delay is at most delay and at most 5000 ms below it, allowing for
    // time spent before the check; e.g. 60000 accepts 55000 to 60000.
    private fun scheduledAfter(task: DispatchIos?, delay: Long) =
        (task!!.second as ScheduledFuture<*>).getDelay(TimeUnit.MILLISECONDS) in delay - 5000..delay

    // Steps the cursor once per row and takes column 0, so queries must select the column of
    // interest first; no rows give an empty list.
    private fun rows(sql: String) = database.query(sql).cursor().use { (1..it.count).map { _ -> it.moveToNext(); it.getString(0) } }

    private fun logged(text: String, level: Int) = ShadowLog.getLogs().any { it.msg.contains(text) && it.type == level }

    @Test
    fun callerTargetsGetEmptyValuesAndTasksProcess() {
        val got = ArrayList<Any?>()
        // Kinds 0 and 3 give caller-supplied targets a null value and kind 6 processes the task,
        // so the list holds null, null, 6 in call order.
        run(OperationExecutor { got.add(it) }, 0)
        run(ResultSink { got.add(it) }, 3)
        run(ChannelTask { got.add(6) }, 6)
        assertEquals(listOf(null, null, 6), got)
    }

    @Test
    fun engineStartupPrefetchesFontManagerAndPlatformViewsHide() {
        val jni = FlutterJNI()
        val views = i_2()
        run(FlutterStartup(FlutterHost(jni)), 1)
        run(views, 18)
        // Kind 1 must prefetch the font manager, and kind 18 must pass false to the views.
        assertEquals(listOf(true, false), listOf(jni.fontManagerPrefetched, views.shown))
    }

    @Test
    fun mapEntryIsRejected() {
        // An entry with an Int key fails kind 2's cast, and a null key fails with
        // NullPointerException.
        assertThrows(ClassCastException::class.java) { run(mapOf(1 to 1).entries.first(), 2) }
        assertThrows(NullPointerException::class.java) { run(mapOf(null to 1).entries.first(), 2) }
    }

    @Test
    fun functionWritesCopyBackOnlyOnSuccess() {
        val source = ValueSource(1)
        for (failure in listOf(IOException(), null)) {
            // The failing round comes first, so the second round still sees 1 in the holder; each
            // round sets the holder to 2, and only the successful task may copy it back.
            run(TaskBundle(source, TaskFunction { assertEquals(1, it.value); it.value = 2; Task(0, failure) }, queue), 4)
            // Waits for work the run left on the queue before reading the source.
            drain()
            assertEquals(if (failure == null) 2 else 1, source.value)
        }
    }

    @Test
    fun delayedCallCancelsOnlyActiveJob() {
        val states = listOf(JobState(false, false), JobState(true, false))
        // Covers one active job, one completed job and a call with no handle; kind 5 must clear
        // scheduled in every case.
        for (call in states.map { DelayedCall(Job(it), 1) } + DelayedCall(null, 1)) {
            run(call, 5)
            assertNull(call.scheduled)
        }
        // Only the job that had not completed is cancelled.
        assertEquals(listOf(true, false), states.map { it.cancelled })
    }

    @Test
    fun channelBindingProcessesTaskOnDispatcher() {
        val posted = ArrayList<Any>()
        // Kind 7 must post exactly one Runnable to the dispatcher rather than process directly;
        // running it appends 7 after that Runnable.
        run(ChannelBinding(Channel({ posted.add(it) }, { posted.add(7) })), 7)
        (posted.single() as Runnable).run()
        assertEquals(7, posted[1])
    }

    @Test
    fun backfillWritesMissingIndexEntriesAndReschedules() {
        database.execute("INSERT INTO remote_documents VALUES ('a', 'A'), ('b', 'B')")
        database.execute("INSERT INTO index_entries VALUES ('a')")
        val payload = DispatchIos(null, queue, IndexBackfiller(database))
        // Only b lacks an index entry, so one row is written; payload carries the queue in second
        // and the backfiller in third, and the follow-up task must appear in first.
        run(payload, 8)
        assertEquals(listOf("a", "b"), rows("SELECT path FROM index_entries ORDER BY path"))
        // Expects the written count in a debug log and the next backfill about SCHEDULE_DELAY
        // ahead.
        assertTrue(logged("Documents written: 1", Log.DEBUG) && scheduledAfter(payload.first as DispatchIos, IndexBackfiller.SCHEDULE_DELAY))
    }

    @Test
    fun garbageCollectionRemovesUnwrittenOverlaysAndReschedules() {
        database.execute("INSERT INTO mutations VALUES ('u', 1, 'a', '1')")
        database.execute("INSERT INTO document_overlays VALUES ('u', 'a', '1'), ('u', 'b', '1'), ('v', 'a', '1')")
        val scheduler = GcScheduler(LocalStore(database), GarbageCollector(), queue)
        run(scheduler, 9)
        // Only (u, a) has a matching mutation row; (v, a) goes too, because the uid must match as
        // well as the path.
        assertEquals(listOf("ua"), rows("SELECT uid || path FROM document_overlays"))
        assertTrue(scheduler.started && scheduledAfter(scheduler.pending, GarbageCollector.INTERVAL))
    }

    @Test
    fun overlayMigrationRebuildsOverlaysOnlyWithMarker() {
        database.execute("INSERT INTO mutation_queues VALUES ('u'), ('v')")
        // Batch 2 for u is inserted before batch 1, yet its write to a must win: u ends with a=2
        // and b=1, v with a=1.
        database.execute("INSERT INTO mutations VALUES ('u', 2, 'a', '2'), ('u', 1, 'a', '1'), ('u', 1, 'b', '1'), ('v', 1, 'a', '1')")
        val overlays = "SELECT uid || path || contents FROM document_overlays ORDER BY uid, path"
        run(Coordinator(database, null), 10)
        // Without the BUILD_OVERLAYS marker, kind 10 writes no overlays.
        assertTrue(rows(overlays).isEmpty())
        database.execute("INSERT INTO data_migrations VALUES ('BUILD_OVERLAYS')")
        run(Coordinator(database, null), 10)
        assertEquals(listOf("ua2", "ub1", "va1"), rows(overlays))
        // The marker row must be consumed by the rebuild.
        assertTrue(rows("SELECT * FROM data_migrations").isEmpty())
    }

    @Test
    fun lifecycleSendsPauseThenStop() {
        val owner = ProcessLifecycleOwner()
        owner.resumedCounter = 1
        run(owner, 11)
        owner.resumedCounter = 0
        run(owner, 11)
        // With resumedCounter 1 and then 0, the two runs must send exactly one pause followed by
        // one stop.
        assertEquals(listOf(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), owner.registry.events)
        assertTrue(owner.pauseSent && owner.stopSent)
    }

    @Test
    fun slotRunsPendingOnceAndKeeperRefreshes() {
        var runs = 0
        val slot = RunnableSlot()
        slot.pending = Runnable { runs++ }
        run(slot, 12)
        // The second run finds no pending runnable, so runs stays 1.
        run(slot, 12)
        assertEquals(listOf(1, null), listOf(runs, slot.pending))
        val keeper = StateKeeper { runs }
        runs = 7
        // The keeper first read 1; kind 13 must re-read the supplier and pick up 7.
        run(keeper, 13)
        assertEquals(7, keeper.state)
    }

    @Test
    fun openingStreamSchedulesOneHealthCheck() {
        val stream = Stream(queue)
        run(StreamCallback(stream), 14)
        val healthCheck = stream.healthCheck
        run(StreamCallback(stream), 14)
        // The second open must keep the first health check instead of scheduling another, and the
        // backoff delay must drop from 1000 to 0.
        assertEquals(listOf(StreamState.Open, 0L, healthCheck), listOf(stream.state, stream.backoff.delay, stream.healthCheck))
        assertTrue(scheduledAfter(healthCheck, Stream.HEALTH_CHECK_DELAY))
    }

    @Test
    fun onlineTimerGoesOfflineFromUnknownOnly() {
        val monitor = OnlineMonitor()
        monitor.timeout = 1
        // From state 1 with a timeout set, kind 15 must clear the timeout, move to state 3 and log
        // a warning.
        run(monitor, 15)
        assertEquals(listOf(null, 3), listOf(monitor.timeout, monitor.state))
        assertTrue(logged("Backend didn't respond", Log.WARN))
        // Once offline, a second run must fail a state check.
        assertThrows(IllegalStateException::class.java) { run(monitor, 15) }
    }

    @Test
    fun internalFailureIsRethrown() {
        val oom = OutOfMemoryError()
        val thrown = assertThrows(OutOfMemoryError::class.java) { run(oom, 16) }
        // Errors must be rethrown with an out-of-memory message that wraps the original error,
        // while the IOException must come back wrapped in a RuntimeException.
        assertTrue(thrown.message!!.contains("ran out of memory") && thrown.cause === oom)
        val io = IOException()
        assertSame(io, assertThrows(RuntimeException::class.java) { run(io, 16) }.cause)
    }

    @Test
    fun delayedTaskRunsOnceOnQueueUnlessDropped() {
        var runs = 0
        // Delay 0 fires at once on the queue's thread, where verifyThread passes.
        val task = queue.schedule(TimerId.INDEX_BACKFILL, 0) { queue.verifyThread(); runs++ }
        drain()
        queue.executor.submit(DispatchRunnable(task, 17)).get()
        assertEquals(listOf(1, null), listOf(runs, task.second))
        // After firing, kind 17 must not rerun the task on the queue's thread, and running it off
        // that thread must fail a check.
        assertThrows(IllegalStateException::class.java) { run(task, 17) }
    }

    @Test
    fun connectivitySendsActiveTransports() {
        val manager = getApplication().getSystemService(ConnectivityManager::class.java)!!
        val sent = ArrayList<Any?>()
        val listener = ConnectivityListener(Coordinator(null, manager)) { sent.add(it) }
        run(listener, 19)
        shadowOf(manager).setActiveNetworkInfo(null)
        run(listener, 19)
        // The default network must be reported as mobile, and after the active network info is
        // cleared the listener must send none.
        assertEquals(listOf(listOf("mobile"), listOf("none")), sent)
    }

    @Test
    fun backEffectExecutesOnContainer() {
        val container = FrameLayout(getApplication())
        val executed = ArrayList<ViewGroup?>()
        val effect = object : BackTransitionEffect() { override fun execute(container: ViewGroup?) { executed.add(container) } }
        // Only the overridden execute runs, and it must receive the same container.
        effect.execute(container)
        assertEquals(listOf(container), executed)
    }
}
