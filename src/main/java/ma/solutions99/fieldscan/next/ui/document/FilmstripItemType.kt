package ma.solutions99.fieldscan.next.ui.document

import ma.solutions99.fieldscan.next.core.model.Page

/** Content type for the filmstrip's lazy list; always null. */
class FilmstripItemType(private val items: List<Page>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range i, even though the result is null.
        items[i]
        return null
    }
}
