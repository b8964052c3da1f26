/*
 * Handles a click on a library card. In selection mode it passes the document id to
 * toggleSelected; otherwise it opens the document by id.
 */
package ma.solutions99.fieldscan.next.ui.library

import androidx.compose.runtime.MutableState
import ma.solutions99.fieldscan.next.core.model.Document

internal class LibraryScreenOpenAction(private var doc: Document, private var onOpen: (String) -> Unit, private var selecting: MutableState<Boolean>, private var selected: MutableState<List<String>>) : () -> Unit {
    override fun invoke() {
        // Selection mode is checked on each click, so the same object behaves differently once
        // selection starts.
        if (selecting.value) {
            toggleSelected(selected, doc.id)
        } else onOpen(doc.id)
    }
}
