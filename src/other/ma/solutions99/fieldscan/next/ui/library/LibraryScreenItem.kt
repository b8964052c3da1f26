/*
 * Supplies the content of one lazy-grid cell in the document library. It looks up the document by
 * index and draws a DocumentCard showing whether selection mode is on and whether this document is
 * selected. A long press runs the select action and a click runs the open action. Both actions
 * share the same selecting and selected states.
 */
package ma.solutions99.fieldscan.next.ui.library

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.ui.AppViewModel

class LibraryScreenItem(
    private var items: List<Document>,
    private var vm: AppViewModel,
    private var selecting: MutableState<Boolean>,
    private var selected: MutableState<List<String>>,
    private var onOpen: (String) -> Unit
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        // When tracing is active, the start and end events around the body must stay paired.
        if (isTraceInProgress()) {
            traceEventStart(
                -1117249557,
                changed,
                -1,
                "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
            )
        }
        val doc = items[index]
        // Reading selecting.value and selected.value here makes the card recompose when selection
        // changes. The role is Checkbox in selection mode and Button otherwise.
        DocumentCard(vm, doc, selecting.value, selected.value.contains(doc.id), Modifier.combinedClickable(
            onLongClick = LibraryScreenSelectAction(doc, selecting, selected),
            onLongClickLabel = "Select",
            onClick = LibraryScreenOpenAction(doc, onOpen, selecting, selected),
            onClickLabel = null,
            role = if (selecting.value) Role.Checkbox else Role.Button,
            onDoubleClick = null
        ), composer, 0)
        // Closes the trace event opened above.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
