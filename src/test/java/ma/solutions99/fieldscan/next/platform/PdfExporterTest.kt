/*
 * Exports a two-page document at A4 with PdfExporter and reopens the file with PDFBox's Loader to
 * read each page's raw content stream as ASCII. Both pages use light-grey JPEG sources. Only the
 * first carries a PlacedSignature whose Ink is one three-point stroke. The checks are: every page
 * paints its image, the first page strokes the signature in blue as one moveto and two linetos at
 * the expected place, and the second page has no moveto.
 */
package ma.solutions99.fieldscan.next.platform

import android.graphics.Bitmap
import android.graphics.Color
import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.model.Ink
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.model.PlacedSignature
import ma.solutions99.fieldscan.next.core.model.SourceKind
import ma.solutions99.fieldscan.next.core.store.DocumentStore
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfExporterTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun writesOnePdfPagePerPageWithTheSignatureAsStrokes() {
        val store = DocumentStore(tmp.newFolder("lib"))
        val doc0 = store.create("Signed", draft = false)
        val pages = listOf("a", "b").map { id ->
            val image = Bitmap.createBitmap(1000, 1400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }
            store.sourceFile(doc0.id, "$id.src").outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            Page(id, "$id.src", SourceKind.IMAGE)
        }
        // One stroke through three normalized points inside the signature frame.
        val ink = Ink(listOf(listOf(Pt(0.1, 0.5), Pt(0.5, 0.2), Pt(0.9, 0.6))), aspect = 2.0)
        val signature = PlacedSignature("s", ink, cx = 0.5, cy = 0.5, width = 0.4, color = Color.BLUE)
        val doc = doc0.copy(pages = listOf(pages[0].copy(signatures = listOf(signature)), pages[1]))

        val file = PdfExporter(PageRenderer(store), tmp.newFolder("exports")).export(doc, PaperSize.A4, 1)

        Loader.loadPDF(file).use { pdf ->
            assertEquals(2, pdf.numberOfPages)
            val contents = pdf.pages.map { it.contents.readAllBytes().toString(Charsets.US_ASCII) }
            // "/Im0 Do" paints the page's image XObject.
            contents.forEach { assertTrue(it, it.contains("/Im0 Do")) }
            // The 1000 x 1400 page fills A4's 595 pt width; the signature frame is 238 pt wide, centred.
            val start = Regex("""([\d.]+) ([\d.]+) m""").find(contents[0])!!.destructured.toList().map { it.toFloat() }
            // The 238 pt frame centred on the 595 pt width starts at 178.5 pt, and the stroke's x
            // of 0.1 adds 23.8 pt, giving 202.3.
            assertEquals(202.3f, start[0], 3f)
            // The first point's y of 0.5 sits at the frame's centre, which cy 0.5 puts at
            // mid-page, about 421 pt of A4's 842.
            assertEquals(421f, start[1], 3f)
            // RG sets the stroke colour, here pure blue, as Color.BLUE asks.
            assertTrue(contents[0].contains("0.00 0.00 1.00 RG"))
            // Three points make one moveto followed by exactly two linetos.
            assertEquals(2, Regex(""" l """).findAll(contents[0]).count())
            // The second page has no signature, so it has no path.
            assertTrue(!contents[1].contains(" m "))
        }
    }
}
