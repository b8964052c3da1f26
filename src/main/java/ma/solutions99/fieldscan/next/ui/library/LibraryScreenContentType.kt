/*
 * Adapts a per-Document content-type lambda to the grid's index-based callback.
 */
package ma.solutions99.fieldscan.next.ui.library

import ma.solutions99.fieldscan.next.core.model.Document

class LibraryScreenContentType(
    private var contentType: (Document) -> Any?,
    private val items: List<Document>
) :
    Function1<Int, Any?> {
    /**
     * index must be within items, or the list lookup throws.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
