package ma.solutions99.fieldscan.next.core.ocr

/** OCR text for one page.
 *  [sourceRevision] is the key of the render it was computed from;
 *  [isCurrentFor] tells whether the result still matches a given render. */
data class OcrPageText(
    val pageId: String,
    val sourceRevision: String,
    val engine: String,
    val languages: List<String>,
    val lines: List<OcrLine>,
    val millis: Long,
) {
    /** Plain-text rendering, one line per row. */
    val text: String get() = lines.joinToString("\n") { it.text }

    /**
     * Exact string match only: text computed from any other render key reports as not current.
     */
    fun isCurrentFor(renderKey: String): Boolean = sourceRevision == renderKey
}
