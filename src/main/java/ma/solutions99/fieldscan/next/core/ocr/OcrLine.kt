package ma.solutions99.fieldscan.next.core.ocr

/** A line of recognized words.
 *  Pure data + geometry. */
data class OcrLine(val words: List<OcrWord>) {
    val text: String get() = words.joinToString(" ") { it.text }
    /**
     * Throws on an empty word list, so top and height need at least one word.
     */
    val top: Double get() = words.minOf { it.top }
    val height: Double get() = words.maxOf { it.bottom } - top
}
