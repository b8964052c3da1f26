/*
 * Gives every item the same null content type, whatever the item is.
 */
package ma.solutions99.fieldscan.next.ui.library

object LibraryScreenNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
