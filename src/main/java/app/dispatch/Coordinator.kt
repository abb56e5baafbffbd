/*
 * Declares the dispatch-side helpers: a caller-supplied executor, a task that processes a channel,
 * a holder of the database and connectivity manager with a transport describer, and an overlay
 * rebuilder that applies each mutation batch over cached contents.
 */
package app.dispatch

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.*
import channels.Channel
import java.util.function.BiConsumer
import mutations.MutationBatch
import storage.MutationQueue
import storage.SqliteDatabase

/** Supplied by the caller. */
fun interface OperationExecutor {

    fun execute(request: Any?)
}

/** Kind 13 processes a channel's task. */
class IndexedTask(@JvmField val target: Any?, kind: Int) : Runnable {

    override fun run() { (target as Channel).task.process() }
}

/** The database and connectivity of the jobs. */
class Coordinator(@JvmField val database: SqliteDatabase?, @JvmField val manager: ConnectivityManager?) {

    companion object {

        /**
         * Returns transports in wifi, mobile, ethernet order, e.g. wifi plus cellular gives [wifi,
         * mobile]; null gives [none], and no listed transport gives [other].
         */
        @JvmStatic
        fun describeCapabilities(capabilities: NetworkCapabilities?) = if (capabilities == null) listOf("none") else
            listOf(TRANSPORT_WIFI to "wifi", TRANSPORT_CELLULAR to "mobile", TRANSPORT_ETHERNET to "ethernet")
                .filter { capabilities.hasTransport(it.first) }.map { it.second }.ifEmpty { listOf("other") }
    }
}

/** Rebuilds a user's overlays from its batches. */
class OverlayRecalculator(
    documentCache: Any?, private val mutations: MutationQueue, private val overlays: BiConsumer<String, String>,
    indexManager: Any?, kind: Int
) {

    fun recalculate(documents: Map<String, String?>) {
        for ((key, contents) in documents) {
            var overlay = contents
            // Batches come in queue order, so a later batch's write to the key replaces earlier
            // ones and the cached contents; a key no batch writes keeps its contents, and null
            // contents with no write are skipped.
            for (batch in mutations.items()) (batch as MutationBatch).writes[key]?.let { overlay = it }
            overlay?.let { overlays.accept(key, it) }
        }
    }
}
