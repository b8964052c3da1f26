/*
 * Runs OcrService over a page whose source is a PNG of two serif lines written straight into the
 * store. The test checks that the result holds those lines in order and carries the renderer's key
 * for that page as its revision. It also checks that a second call for the unchanged page returns
 * the very same object.
 */
package ma.solutions99.fieldscan.next.platform

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import kotlinx.coroutines.runBlocking
import ma.solutions99.fieldscan.next.core.imaging.Enhancement
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.model.SourceKind
import ma.solutions99.fieldscan.next.core.store.DocumentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrServiceTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun readsTheWordsOfAPageAndKeepsTheResultForItsRender() {
        val store = DocumentStore(tmp.newFolder("lib"))
        val docId = store.create("Letter", draft = false).id
        val lines = listOf("Invoice number 4217", "Thank you for your order")
        val image = Bitmap.createBitmap(1400, 600, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        canvas.drawColor(Color.WHITE)
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 64f; typeface = Typeface.SERIF }
        // Baselines at 200 and 340 px, 140 px apart, keep the two 64 px lines from overlapping.
        lines.forEachIndexed { i, line -> canvas.drawText(line, 100f, 200f + 140f * i, ink) }
        store.sourceFile(docId, "p.src").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val page = Page("p", "p.src", SourceKind.IMAGE, enhancement = Enhancement.ORIGINAL)
        val renderer = PageRenderer(store)
        val ocr = OcrService(RuntimeEnvironment.getApplication(), renderer)

        val text = runBlocking { ocr.current(docId, page) }

        assertEquals(lines, text.lines.map { it.text })
        // The revision must equal renderKey(page), which ties the text to this exact render of the
        // page.
        assertEquals(renderer.renderKey(page), text.sourceRevision)
        // assertSame demands the identical instance, so the second call must be answered from what
        // the first call kept.
        assertSame(text, runBlocking { ocr.current(docId, page) })
    }
}
