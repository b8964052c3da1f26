package ma.solutions99.fieldscan.next.ui.crop

import ma.solutions99.fieldscan.next.appRule
import ma.solutions99.fieldscan.next.has
import ma.solutions99.fieldscan.next.until
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch
import ma.solutions99.fieldscan.next.MainActivity
import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.TestTags
import ma.solutions99.fieldscan.next.ui.fitRect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The crop editor opened with the editor's Crop on a document opened from the library, in MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class CropScreenTest {
    @get:Rule val rule = appRule()

    private val vm by lazy { ViewModelProvider(rule.activity)[AppViewModel::class.java] }

    /** Where the white sheet lies on the 600×600 photo. */
    private val sheet = Quad(Pt(0.2, 0.15), Pt(0.8, 0.15), Pt(0.8, 0.85), Pt(0.2, 0.85))

    private fun photo(): Uri {
        val bmp = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.DKGRAY)
        c.drawRect(120f, 90f, 480f, 510f, Paint().apply { color = Color.WHITE })
        val ink = Paint().apply { color = Color.BLACK; textSize = 28f; isAntiAlias = true }
        for (i in 0 until 8) c.drawText("Line of text number $i", 144f, 144f + i * 48f, ink)
        val f = File(rule.activity.cacheDir, "sheet.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    private fun page(id: String): Page = vm.document(id)!!.pages.single()

    private fun await(job: () -> kotlinx.coroutines.Job) {
        var done = false
        rule.runOnUiThread { vm.viewModelScope.launch { job().join(); done = true } }
        rule.until(120_000) { done }
    }

    private fun processedSize(id: String): Pair<Int, Int> =
        vm.renderer.processed(id, page(id), 800)!!.let { it.width to it.height }

    /** Opens the crop editor with the dock's Crop of the editor being shown. */
    private fun openCrop() {
        rule.until(60_000) { rule.has(hasText("Page 1 of 1")) }
        val crop = rule.onAllNodes(hasText("Crop") or hasContentDescription("Crop")).onFirst()
        crop.performScrollTo()
        crop.performClick()
        // The preview below the photo comes last and shrinks the crop area: a drag begun before it would miss.
        rule.until(60_000) { rule.has(hasContentDescription("Crop preview")) }
    }

    /** Drags the handle at [from] (normalized) by [by] pixels inside the crop area of the square photo. */
    private fun drag(from: Pt, by: Offset) = rule.onNodeWithTag(TestTags.CROP_AREA).performTouchInput {
        val r = fitRect(600, 600, width.toFloat(), height.toFloat())
        val start = Offset(r.left + from.x.toFloat() * r.width, r.top + from.y.toFloat() * r.height)
        swipe(start, start + by, 400)
    }

    private fun near(a: Quad, b: Quad, tol: Double) = a.points.zip(b.points).all { (p, q) -> p.dist(q) <= tol }

    @Test fun findsEdgesUndoesADragAppliesAndDiscards() {
        rule.until(60_000) { vm.loaded.value }
        var id: String? = null
        val picture = photo()
        rule.runOnUiThread {
            vm.viewModelScope.launch {
                val d = vm.createDraft()
                vm.addFiles(d.id, listOf(picture)).join()
                vm.finishDraft(d.id).join()
                id = d.id
            }
        }
        rule.until(300_000) { id?.let { vm.document(it)?.draft } == false }
        val docId = id!!
        // The page starts uncropped, so finding its edges has to change it.
        val pageId = page(docId).id
        await { vm.editPage(docId, pageId) { it.copy(quad = Quad.FULL) } }
        val fullSize = processedSize(docId)
        // The import's snackbar would lie over the dock.
        rule.runOnUiThread { vm.consumeMessage() }
        rule.onNodeWithText(vm.document(docId)!!.title).performClick()

        // Discard: a moved corner is not saved.
        openCrop()
        rule.onNodeWithTag(TestTags.CROP_UNDO).assertIsNotEnabled()
        drag(Pt(0.99, 0.99), Offset(-150f, -150f))
        rule.onNodeWithTag(TestTags.CROP_UNDO).assertIsEnabled()
        rule.onNodeWithTag(TestTags.CROP_DISCARD).performClick()
        rule.waitForIdle()
        assertEquals(Quad.FULL, page(docId).quad)

        // Find edges puts the corners on the sheet; a dragged corner comes back with undo.
        openCrop()
        rule.onNodeWithText("Find edges").performClick()
        rule.until(120_000) { rule.has(hasText("Page edges detected.")) }
        drag(Pt(0.2, 0.15), Offset(60f, 60f))
        rule.onNodeWithTag(TestTags.CROP_UNDO).performClick()
        rule.onNodeWithTag(TestTags.CROP_APPLY).performClick()
        rule.until(60_000) { page(docId).quad != Quad.FULL }
        assertTrue("${page(docId).quad}", near(page(docId).quad, sheet, 0.03))
        assertNotEquals(fullSize, processedSize(docId))

        // A dragged corner is saved where it was left.
        val before = page(docId).quad
        openCrop()
        drag(before.tl, Offset(60f, 60f))
        rule.onNodeWithTag(TestTags.CROP_APPLY).performClick()
        rule.until(60_000) { page(docId).quad != before }
        val after = page(docId).quad
        assertTrue("$after", after.tl.x > before.tl.x + 0.03 && after.tl.y > before.tl.y + 0.03)
        assertEquals(before.br, after.br)
    }
}
