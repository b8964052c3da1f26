/*
 * Creates a new project and copies every page of each loadable source project into it, in source
 * order, saving after each page and updating progress. Source ids whose load returns null are
 * skipped and counted. The result pairs the new id with that count. targetId is written right
 * after creation, so whoever holds the ref can read the id even if cancellation stops the copy.
 */
package ma.solutions99.fieldscan.next.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** Merge several projects into one new project; page images are copied. */
internal class CombineTask(
    private val ids: List<String>,
    private val model: AppViewModel,
    private val targetId: Ref.ObjectRef<String>,
    private val job: CoroutineScope,
) {
    suspend operator fun invoke(): Pair<String, Int> {
        val sources = ids.map { id -> id to model.store.load(id) }
        val missing = sources.count { (_, d) -> d == null }
        var target = model.store.create(
            "Combined ${model.defaultTitle().removePrefix("Scan ")}", true
        )
        targetId.element = target.id
        // Only loaded projects are counted, so done ends exactly at pageTotal.
        val pageTotal = sources.sumOf { (_, d) -> d?.pages?.size ?: 0 }
        var done = 0
        for ((_, doc) in sources) {
            val source = doc ?: continue
            for (page in source.pages) {
                // Cancellation is checked before each page, so pages saved before it stay in the
                // target.
                job.ensureActive()
                val copied = model.importer.copyPage(source.id, page, target.id)
                target = model.store.save(target.copy(pages = target.pages + copied))
                model._busy.value = Busy("Combining…", ++done, pageTotal)
            }
        }
        // The project was created pending; clear that flag once all pages are copied.
        model.store.save(target.copy(draft = false))
        return target.id to missing
    }
}
