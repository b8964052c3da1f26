package ma.solutions99.fieldscan.next.core.ocr

import org.junit.Assert.assertEquals
import org.junit.Test

/** OCR ordering: the Latin and Arabic passes merged into lines in reading order. */
class ScriptMergeTest {
    private fun w(t: String, l: Double, top: Double, r: Double, c: Double = 0.9) = OcrWord(t, l, top, r, top + 0.05, c)

    @Test fun mergesBothPassesIntoReadingOrder() {
        val latin = listOf(OcrLine(listOf(w("Total", 0.10, 0.50, 0.20), w("2", 0.25, 0.50, 0.28))))
        val arabic = listOf(
            // Visual order, leftmost first; reads right to left.
            OcrLine(listOf(w("عالم", 0.30, 0.20, 0.40), w("مرحبا", 0.50, 0.21, 0.60))),
            // The Arabic pass's weaker reading of "Total" and a doubtful lone letter.
            OcrLine(listOf(w("Tota1", 0.10, 0.50, 0.20, 0.6), w("ب", 0.35, 0.50, 0.37, 0.5))),
        )
        assertEquals(listOf("مرحبا عالم", "Total 2"), ScriptMerge.merge(latin, arabic).map { it.text })
    }

    @Test fun aMixedRtlLineKeepsItsTrailingNumberInPlace() {
        val line = OcrLine(listOf(w("2", 0.10, 0.3, 0.12), w("المشروع", 0.15, 0.3, 0.3), w("رقم", 0.32, 0.3, 0.4)))
        assertEquals("رقم المشروع 2", ScriptMerge.logicalOrder(line).text)
    }
}
