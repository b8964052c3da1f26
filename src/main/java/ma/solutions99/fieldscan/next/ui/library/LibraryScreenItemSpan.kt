/*
 * Adapts a per-Document span lambda to the grid's span callback, which passes a scope and an
 * index.
 */
package ma.solutions99.fieldscan.next.ui.library

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ma.solutions99.fieldscan.next.core.model.Document

class LibraryScreenItemSpan(
    private var span: (LazyGridItemSpanScope, Document) -> GridItemSpan,
    private val items: List<Document>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The scope is passed through unchanged, so the lambda can still read the grid's line span
     * values.
     */
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
