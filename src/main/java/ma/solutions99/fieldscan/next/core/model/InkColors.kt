/*
 * Two fixed signature colors; toInt() is needed because these hex literals exceed Int range.
 */
package ma.solutions99.fieldscan.next.core.model

/** Fixed signature-ink palette. */
object InkColors {
    val BLUE: Int = 0xFF1A2A6C.toInt()
    val BLACK: Int = 0xFF111111.toInt()
}
