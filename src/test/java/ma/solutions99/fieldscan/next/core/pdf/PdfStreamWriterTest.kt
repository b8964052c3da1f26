/*
 * Writes two pages, the first with one stroke, through PdfStreamWriter into memory. It then
 * follows startxref to the cross-reference table and checks that each in-use entry's offset lands
 * on the matching "N 0 obj" header.
 */
package ma.solutions99.fieldscan.next.core.pdf

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** PDF writing: every object the cross-reference table names starts where it says. */
class PdfStreamWriterTest {
    @Test fun twoPagesGiveAConsistentFile() {
        val bytes = ByteArrayOutputStream()
        val w = PdfStreamWriter(bytes)
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 0xFF.toByte(), 0xD9.toByte())
        w.addPage(595f, 842f, jpeg, 10, 10, 20f, 20f, 555f, 802f, listOf(PdfStroke(listOf(1f to 2f, 3f to 4f), 0xFF0000FF.toInt(), 1.5f)))
        w.addPage(842f, 595f, jpeg, 10, 10, 0f, 0f, 842f, 595f)
        w.finish()
        // ISO-8859-1 maps each byte to one char, so string indices equal the byte offsets the
        // table records.
        val pdf = String(bytes.toByteArray(), Charsets.ISO_8859_1)
        val startxref = pdf.substringAfterLast("startxref\n").substringBefore("\n").toInt()
        assertTrue(pdf.startsWith("xref\n", startxref))
        // drop(3) skips the "xref" line, the subsection header and the free entry; in-use entries
        // end in " n ".
        val entries = pdf.substring(startxref).lines().drop(3).takeWhile { it.endsWith(" n ") }
        assertEquals(8, entries.size)
        entries.forEachIndexed { i, e -> assertTrue(e, pdf.startsWith("${i + 1} 0 obj\n", e.take(10).toInt())) }
        assertTrue(pdf.contains("/Count 2") && pdf.contains("0.00 0.00 1.00 RG 1.50 w") && pdf.endsWith("%%EOF\n"))
    }
}
