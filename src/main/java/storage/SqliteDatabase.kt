/*
 * Wraps an Android SQLiteDatabase: it creates the tables on construction, runs writes and
 * parameterized reads, and builds per-user views from them. mutationQueueFor groups a user's
 * mutation rows into ordered batches, overlayCacheFor writes overlay rows, and DocumentCache reads
 * remote documents by path. Query.forEach closes its cursor after the last row, while cursor()
 * leaves closing to the caller.
 */
package storage

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import auth.User
import java.util.function.BiConsumer
import java.util.function.Consumer
import java.util.function.Supplier
import mutations.MutationBatch
import pipeline.TaskBundle

/** A user's batches, in order. */
interface MutationQueue {

    fun items(): List<*>
}

/** Kind 1 flags the row BUILD_OVERLAYS. */
class RowCallback(@JvmField val target: Any?, kind: Int) : Consumer<Cursor> {

    @Suppress("UNCHECKED_CAST")
    override fun accept(row: Cursor) {
        // Sets index 0 of a Boolean array when the row's first column is BUILD_OVERLAYS; any other
        // row leaves it unchanged.
        if (row.getString(0) == "BUILD_OVERLAYS") (target as Array<Boolean>)[0] = true
    }
}

/** The local SQLite database. */
class SqliteDatabase(private val db: SQLiteDatabase) {

    init {
        // IF NOT EXISTS lets a database that already has these tables be wrapped again, and
        // overlays keep one row per uid and path.
        for (table in arrayOf(
            "data_migrations (migration_name TEXT)",
            "mutation_queues (uid TEXT)",
            "mutations (uid TEXT, batch_id INTEGER, path TEXT, contents TEXT)",
            "remote_documents (path TEXT, contents TEXT)",
            "document_overlays (uid TEXT, path TEXT, contents TEXT, PRIMARY KEY (uid, path))",
            "index_entries (path TEXT)"
        )) db.execSQL("CREATE TABLE IF NOT EXISTS $table")
    }

    @JvmField
    val documentCache = DocumentCache()

    fun query(sql: String, vararg args: String) = Query(sql, args)

    /**
     * Returns the number of rows the statement changed, e.g. 1 after inserting one missing index
     * entry.
     */
    fun execute(sql: String, vararg args: String) =
        db.compileStatement(sql).use { it.bindAllArgsAsStrings(args); it.executeUpdateDelete() }

    fun runTransaction(name: String, action: Supplier<*>): Any? {
        db.beginTransaction()
        try {
            // setTransactionSuccessful runs only if the action returns; a throw skips it, so
            // endTransaction rolls the work back.
            return action.get().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    fun mutationQueueFor(user: User, indexManager: Any?): MutationQueue {
        val batches = LinkedHashMap<Long, MutationBatch>()
        query("SELECT batch_id, path, contents FROM mutations WHERE uid = ? ORDER BY batch_id", user.uid)
            .forEach { batches.getOrPut(it.getLong(0)) { MutationBatch(HashMap()) }.writes[it.getString(1)] = it.getString(2) }
        return TaskBundle(ArrayList(batches.values), user, indexManager)
    }

    fun indexManagerFor(user: User) = IndexBackfiller(this)

    fun overlayCacheFor(user: User) = BiConsumer<String, String> { key, contents ->
        execute("INSERT OR REPLACE INTO document_overlays VALUES (?, ?, ?)", user.uid, key, contents)
    }

    /** A query. */
    inner class Query(private val sql: String, private val args: Array<out String>) {

        fun cursor(): Cursor = db.rawQuery(sql, args)

        fun forEach(callback: Consumer<Cursor>) = cursor().use { while (it.moveToNext()) callback.accept(it) }
    }

    /** Cached documents. */
    inner class DocumentCache {

        /**
         * Runs one query per key; a path missing from remote_documents maps to null, and a
         * non-String key throws ClassCastException.
         */
        fun getAll(keys: Collection<*>): Map<String, String?> = keys.map { it as String }.associateWith { key ->
            query("SELECT contents FROM remote_documents WHERE path = ?", key).cursor()
                .use { if (it.moveToNext()) it.getString(0) else null }
        }
    }
}
