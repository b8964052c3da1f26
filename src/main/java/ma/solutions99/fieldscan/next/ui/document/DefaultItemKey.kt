package ma.solutions99.fieldscan.next.ui.document

/**
 * Default content type of the saved-signature list items: none.
 */
public object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for any item, so all items share one type.
     */
    override public operator fun invoke(item: Any?): Nothing? = null
}
