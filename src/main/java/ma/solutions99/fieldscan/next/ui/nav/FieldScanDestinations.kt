package ma.solutions99.fieldscan.next.ui.nav

/** Route patterns and route builders for the Compose navigation graph. */
object FieldScanDestinations {
    const val LIBRARY = "library"
    const val DOCUMENT = "doc/{docId}"
    const val CROP = "crop/{docId}/{pageId}"
    const val TRASH = "trash"
    const val ABOUT = "about"
    /** Live capture into a document. */
    const val LIVE = "live/{docId}"

    /**
     * Each builder must fill the placeholders in the same order as its pattern above.
     */
    fun document(id: String) = "doc/$id"
    fun crop(docId: String, pageId: String) = "crop/$docId/$pageId"
    fun live(docId: String) = "live/$docId"
}
