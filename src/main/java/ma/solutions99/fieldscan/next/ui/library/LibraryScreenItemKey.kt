/*
 * Adapts a per-Document key lambda to the grid's index-based key callback.
 */
package ma.solutions99.fieldscan.next.ui.library

import ma.solutions99.fieldscan.next.core.model.Document

class LibraryScreenItemKey(
    private var key: (Document) -> Any?,
    private val items: List<Document>
) :
    Function1<Int, Any?> {
    /**
     * Keys come from the document itself, not from its position in the list.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
