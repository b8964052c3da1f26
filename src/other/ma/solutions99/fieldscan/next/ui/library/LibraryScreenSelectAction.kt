/*
 * Handles a long press on a library card. It switches selection mode on and passes the document id
 * to toggleSelected.
 */
package ma.solutions99.fieldscan.next.ui.library

import androidx.compose.runtime.MutableState
import ma.solutions99.fieldscan.next.core.model.Document

internal class LibraryScreenSelectAction(private var doc: Document, private var selecting: MutableState<Boolean>, private var selected: MutableState<List<String>>) : () -> Unit {
    override fun invoke() {
        // Selection mode is set before toggleSelected runs, so later clicks go to selection
        // handling rather than opening.
        selecting.value = true
        toggleSelected(selected, doc.id)
    }
}
