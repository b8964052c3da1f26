package ma.solutions99.fieldscan.next.ui.document

/** Item key lookup: passes each index and its item to the key function. */
class PageNavigatorItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
