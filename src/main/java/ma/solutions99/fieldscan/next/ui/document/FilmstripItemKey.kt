package ma.solutions99.fieldscan.next.ui.document

import ma.solutions99.fieldscan.next.core.model.Page

/** Item key for the filmstrip's lazy list. */
class FilmstripItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Page>,
) : (Int) -> Any? {
    /**
     * The key is built from both index and page; items[i] throws when i is out of range.
     */
    override fun invoke(i: Int): Any? = key(i, items[i])
}
