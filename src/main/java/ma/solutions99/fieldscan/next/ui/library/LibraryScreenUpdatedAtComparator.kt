package ma.solutions99.fieldscan.next.ui.library

import ma.solutions99.fieldscan.next.core.model.Document

// Orders documents by most recently updated first.
class LibraryScreenUpdatedAtComparator<T> : Comparator<Document> {
    /**
     * Comparing b before a puts the newest first; a null updatedAt would sort last.
     */
    override fun compare(a: Document, b: Document): Int = compareValues(b.updatedAt, a.updatedAt)
}
