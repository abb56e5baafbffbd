package storage

/** The local store. */
class LocalStore(@JvmField val persistence: SqliteDatabase)

/** How many overlays were removed. */
class GcResults(@JvmField val removed: Int)

/** Removes the overlays that no mutation writes. */
class GarbageCollector {

    /**
     * Keeps an overlay only if a mutation has its (uid, path); returns the number deleted.
     */
    fun collect(store: LocalStore) = GcResults(store.persistence.execute(
        "DELETE FROM document_overlays WHERE (uid, path) NOT IN (SELECT uid, path FROM mutations)"))

    companion object {
        const val INTERVAL = 5 * 60 * 1000L
    }
}

/** Indexes cached documents. */
class IndexBackfiller(@JvmField val persistence: SqliteDatabase) {

    /**
     * Skips paths already indexed, so rerunning adds no duplicates.
     */
    fun backfill() = persistence.execute(
        "INSERT INTO index_entries SELECT path FROM remote_documents WHERE path NOT IN (SELECT path FROM index_entries)")

    companion object {
        const val SCHEDULE_DELAY = 60 * 1000L
    }
}
