/*
 * Supplies the result of backfilling its target, which must be an IndexBackfiller.
 */
package actions

import java.util.function.Supplier
import storage.IndexBackfiller

/** Kind 9 backfills the indexes. */
class TaskAction(@JvmField val target: Any?, kind: Int) : Supplier<Any?> {

    override fun get(): Any? = (target as IndexBackfiller).backfill()
}
