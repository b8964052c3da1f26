package ma.solutions99.fieldscan.next.ui.document

/** Items have no content type; the item is read but not used. */
class PageNavigatorItemContentType(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The read still throws for an index outside items.
        items[index]
        return null
    }
}
