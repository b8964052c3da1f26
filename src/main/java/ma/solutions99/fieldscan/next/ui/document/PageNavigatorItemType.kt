/*
 * Maps an index to an item type of null, but indexing items first throws when the index is out of
 * range.
 */
package ma.solutions99.fieldscan.next.ui.document

class PageNavigatorItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
