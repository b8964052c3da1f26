package ma.solutions99.fieldscan.next.core.store

import java.io.File

/**
 * Export retention. Each document's export lives in its own sub-directory,
 * named `<docId>-<revision>`. This prunes directories whose `revision` is at
 * least [DEFAULT_MIN_AGE_MS] older than the given time, while always keeping
 * the newest sibling per `docId` group, so a group is never left empty.
 */
object ExportRetention {
    const val DEFAULT_MIN_AGE_MS: Long = 7L * 86_400_000L // 1 week

    data class Revision(val dir: File, val docId: String, val revision: Long)

    /**
     * Greedy `.+` lets the docId contain hyphens, so "a-b-12" parses as docId "a-b" and revision
     * 12.
     */
    private val REVISION = Regex("^(.+)-(\\d+)$")

    /** Every `<id>-<revision>` directory under [root], parsed. */
    fun revisions(root: File): List<Revision> =
        (root.listFiles() ?: emptyArray())
            .filter { it.isDirectory }
            .mapNotNull { d ->
                REVISION.matchEntire(d.name)?.let { m ->
                    Revision(d, m.groupValues[1], m.groupValues[2].toLong())
                }
            }

    /**
     * Deletes revisions older than [minAgeMs] relative to [now], but always keeps
     * the single newest sibling per `docId` group. Returns the directories removed.
     */
    fun prune(root: File, now: Long, minAgeMs: Long = DEFAULT_MIN_AGE_MS): List<File> {
        val deleted = mutableListOf<File>()
        for ((_, siblings) in revisions(root).groupBy { it.docId }) {
            val newest = siblings.maxBy { it.revision }
            for (r in siblings) {
                // Identity, not equality: "a-01" and "a-1" share revision 1, yet only one
                // survives.
                if (r === newest) continue      // never empty a group
                // Revision is compared as a millisecond time. With a one-week limit, a revision 8
                // days before now is removed. Only directories that deleteRecursively reports as
                // removed are returned.
                if (now - r.revision >= minAgeMs && r.dir.deleteRecursively()) {
                    deleted += r.dir
                }
            }
        }
        return deleted
    }
}
