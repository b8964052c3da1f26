/*
 * Checks Importer against a DocumentStore kept in a temporary folder. A drawn photo of a light,
 * skewed sheet on a dark ground must come back auto-cropped to that sheet. A two-page PDF built
 * with PDFBox must give one rendered page per PDF page. Each test creates a non-draft document,
 * hands Importer a file Uri, and then reads the stored files back through the store. Native
 * graphics mode draws and decodes real bitmaps, and ShadowPdfRenderer is installed as the shadow
 * for PDF rendering.
 */
package ma.solutions99.fieldscan.next.platform

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import java.io.File
import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.model.SourceKind
import ma.solutions99.fieldscan.next.core.store.DocumentStore
import ma.solutions99.fieldscan.next.stubs.ShadowPdfRenderer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class ImporterTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Lazy, so the folder is made only inside a test: TemporaryFolder creates its root just before
     * each test, and newFolder throws if called earlier.
     */
    private val store by lazy { DocumentStore(tmp.newFolder("lib")) }
    /**
     * Importer reads each Uri through the Robolectric application's ContentResolver.
     */
    private val importer by lazy { Importer(store, RuntimeEnvironment.getApplication().contentResolver) }

    @Test fun photoOfAPageOnADarkerGroundIsCroppedToThePage() {
        // Normalized corners, clockwise from the top left, in the order the found quad's points
        // are compared below. They are skewed, so the full image or an axis-aligned box would miss
        // by more than 0.03.
        val corners = listOf(Pt(0.22, 0.16), Pt(0.78, 0.12), Pt(0.82, 0.88), Pt(0.18, 0.84))
        val photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(photo)
        canvas.drawColor(Color.rgb(60, 55, 50))
        val sheet = Path().apply {
            // Each corner is scaled by the 1200 x 900 size, e.g. the first one lands at (264,
            // 144).
            moveTo((corners[0].x * 1200).toFloat(), (corners[0].y * 900).toFloat())
            corners.drop(1).forEach { lineTo((it.x * 1200).toFloat(), (it.y * 900).toFloat()) }
            close()
        }
        canvas.drawPath(sheet, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(245, 244, 240) })
        val file = tmp.newFile("photo.jpg")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        val docId = store.create("Photo", draft = false).id

        val page = importer.image(docId, Uri.fromFile(file))!!

        assertTrue(page.autoCropped)
        // Found and drawn corners are paired in order, and each pair must lie less than 0.03 apart
        // in normalized units.
        page.quad.points.zip(corners).forEach { (found, drawn) -> assertTrue("$found vs $drawn", found.dist(drawn) < 0.03) }
        assertTrue(store.sourceFile(docId, page.source).isFile)
    }

    @Test fun pdfGivesOnePagePerPdfPage() {
        val file = tmp.newFile("two.pdf")
        PDDocument().use { pdf ->
            repeat(2) {
                val sheet = PDPage(PDRectangle.A4)
                pdf.addPage(sheet)
                // PDF space has its origin at the bottom left, so the 200 x 300 pt black box spans
                // x 100–300 pt and y 442–742 pt measured from the top of the 842 pt page.
                PDPageContentStream(pdf, sheet).use { it.addRect(100f, 100f, 200f, 300f); it.fill() }
            }
            pdf.save(file)
        }
        val docId = store.create("PDF", draft = false).id
        val pages = mutableListOf<Page>()

        // pdf reports each page through the callback and returns how many it made.
        val count = importer.pdf(docId, Uri.fromFile(file)) { pages += it }

        assertEquals(2, count)
        // originPage is zero-based: the first PDF page is 0.
        assertEquals(listOf(0, 1), pages.map { it.originPage })
        pages.forEach { page ->
            assertEquals(SourceKind.PDF, page.kind)
            // A4 (595 x 841 pt) at 200 dpi: 1652 x 2336, the drawn black rectangle 1/3 across and 2/3 down
            val rendered = ImageIo.decodeOriented(store.sourceFile(docId, page.source), 4000)!!
            assertEquals(1652, rendered.width)
            // At 200/72 px per pt, (550, 1700) is about (198, 612) pt from the top left, which is
            // inside the black box.
            assertTrue(Color.red(rendered.getPixel(550, 1700)) < 40)
            // (1200, 300) is about (432, 108) pt, right of and above the box, so it must stay near
            // white.
            assertTrue(Color.red(rendered.getPixel(1200, 300)) > 215)
        }
        // origin names a file relative to the document's folder, and that file must exist.
        assertTrue(File(store.docDir(docId), pages[0].origin!!).isFile)
    }
}
