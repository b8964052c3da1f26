/*
 * Drives the document editor's Sign actions end to end under Robolectric. Each test first calls
 * open, which imports generated PNG sheets into a new document through the shared AppViewModel and
 * opens it from the library. The test then taps dock and dialog entries by label or content
 * description and polls the view-model's page state until the expected signatures or stamps appear
 * or disappear. Every later helper needs the id that open returns and the editor it leaves on
 * screen. File pickers are answered through the shadowed activity's pending result. The PDF export
 * is captured through a registered output stream and scanned for stroke operators.
 */
package ma.solutions99.fieldscan.next.ui.document

import ma.solutions99.fieldscan.next.appRule
import ma.solutions99.fieldscan.next.until
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.launch
import ma.solutions99.fieldscan.next.MainActivity
import ma.solutions99.fieldscan.next.core.model.InkColors
import ma.solutions99.fieldscan.next.core.model.PlacedSignature
import ma.solutions99.fieldscan.next.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/** Signatures, stamps and initials through the editor's Sign action (MainActivity, a document opened from the library). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MarksTest {
    @get:Rule val rule = appRule()

    /**
     * Looked up on each access rather than stored; for the same activity ViewModelProvider returns
     * the same instance, so every helper and assertion shares one view-model.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /** A file Uri of a [w]×[h] PNG filled by [paint]. */
    private fun png(name: String, w: Int, h: Int, paint: (Canvas) -> Unit): Uri {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        paint(Canvas(bmp))
        val f = File(rule.activity.cacheDir, "$name.png")
        // The bitmap goes into the activity's cache directory so a file Uri can be handed to the
        // import path; PNG is lossless, so the quality of 100 has no effect.
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    /**
     * A 450×600 sheet: a white rectangle inset 30 px on every side of a dark gray fill, so it
     * reads as a light page on a dark background.
     */
    private fun sheet(name: String) = png(name, 450, 600) {
        it.drawColor(Color.DKGRAY)
        it.drawRect(30f, 30f, 420f, 570f, Paint().apply { color = Color.WHITE })
    }

    /** Imports [count] sheets into a new document and opens it from the library; returns its id. */
    private fun open(count: Int): String {
        // Set inside the coroutine and read by the polling below; it stays null until every step
        // has joined.
        var id: String? = null
        rule.until(60_000) { vm.loaded.value }
        val sheets = (1..count).map { sheet("s$it") }
        // The coroutine is launched on the UI thread, and each join keeps the steps in order: add
        // the files, rename, then finish the draft.
        rule.runOnUiThread {
            vm.viewModelScope.launch {
                val d = vm.createDraft()
                vm.addFiles(d.id, sheets).join()
                vm.rename(d.id, "Marks ${d.id}").join()
                vm.finishDraft(d.id).join()
                id = d.id
            }
        }
        // Polls for up to 300 s. A null id or an unknown document gives null, which is not false,
        // so the wait goes on until the document exists and is no longer a draft.
        rule.until(300_000) { id?.let { vm.document(it)?.draft } == false }
        // Opens the document by clicking its library title, which is the one rename set, that is
        // "Marks " followed by the id.
        rule.onNode(hasText(vm.document(id!!)!!.title)).performClick()
        rule.waitForIdle()
        return id!!
    }

    /** Runs the click action of the first clickable node showing [label]. */
    private fun tap(label: String) =
        rule.onAllNodes((hasText(label) or hasContentDescription(label)) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Fails the test right here if the document or the page index is missing.
     */
    private fun page(id: String, i: Int = 0) = vm.document(id)!!.pages[i]

    /** Sign → Signature or Initials, then a stroke drawn across the pad and "Save and place". */
    private fun drawAndPlace(kind: String) {
        sign()
        tap(kind)
        // With saved signatures the chooser opens on them; drawing is one tap away.
        if (rule.onAllNodes(hasContentDescription("Signature drawing area")).fetchSemanticsNodes().isEmpty()) tap("Draw new")
        // One stroke from the lower left (10%, 70%) to the upper right (90%, 30%) of the pad,
        // drawn over 300 ms.
        rule.onNodeWithContentDescription("Signature drawing area").performTouchInput {
            swipe(Offset(width * 0.1f, height * 0.7f), Offset(width * 0.9f, height * 0.3f), 300)
        }
        tap("Save and place")
    }

    /** The editor dock's Sign. */
    private fun sign() = tap("Sign")

    /** Answers the next activity started for a result (a picker) with [uri]. */
    private fun answerPicker(action: String, uri: Uri) {
        val activity = shadowOf(rule.activity)
        // Waits until a start-for-result request is pending, then takes it off the queue so the
        // same request is never answered twice.
        rule.until(60_000) { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        rule.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test fun drawsPlacesResizesExportsAndRemovesASignature() {
        val id = open(1)
        // Counted before drawing, so the checks below hold whatever signatures were already saved.
        val savedSignatureCount = vm.signatures.value.size
        drawAndPlace("Signature")
        rule.until(60_000) { page(id).signatures.size == 1 }
        // Save and place also stores the drawing, so the saved list grows by exactly one.
        assertEquals(savedSignatureCount + 1, vm.signatures.value.size)
        val placed = page(id).signatures.single()

        tap("Larger")
        rule.until(60_000) { page(id).signatures.single().width > placed.width }
        // Larger divides the width by 0.88; for example, 100 becomes about 113.64. The 1e-9
        // tolerance pins that exact factor after a single tap.
        assertEquals(placed.width / 0.88, page(id).signatures.single().width, 1e-9)
        tap("Move Signature up")
        // A smaller cy places the signature higher on the page; Reset must then restore exactly
        // the cy it was placed at.
        rule.until(60_000) { page(id).signatures.single().cy < placed.cy }
        tap("Reset")
        rule.until(60_000) { page(id).signatures.single().cy == placed.cy }

        // The exported page carries the strokes as vector paths in the signature's ink.
        val picked = Uri.parse("content://ma.solutions99.fieldscan.next.test/signed.pdf")
        val saved = ByteArrayOutputStream()
        // Writes to this Uri through the shadowed content resolver land in saved, so the exported
        // bytes can be inspected.
        shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver).registerOutputStream(picked, saved)
        tap("Export PDF")
        tap("A4")
        rule.onNode(hasText("Export PDF") and hasClickAction()).performClick()
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, picked)
        // ISO-8859-1 maps each byte to one character. The export counts as finished once the
        // trimmed bytes end with the PDF end-of-file marker.
        rule.until(60_000) { saved.toString(Charsets.ISO_8859_1).trimEnd().endsWith("%%EOF") }
        // Matches one stroked path: an RGB stroke colour (RG), a line width (w), round caps and
        // joins (1 J 1 j), a moveto followed by one or more linetos, then stroke (S) and restore
        // (Q). There must be one match per stroke in the placed ink.
        val strokes = Regex("([\\d.]+) ([\\d.]+) ([\\d.]+) RG [\\d.]+ w 1 J 1 j [\\d. ]+ m( [\\d.]+ [\\d.]+ l)+ S Q")
            .findAll(saved.toString(Charsets.ISO_8859_1)).toList()
        assertEquals(placed.ink.strokes.size, strokes.size)
        val rgb = strokes[0].groupValues.subList(1, 4).map { it.toDouble() }
        // Each colour component from the first stroke must lie within 0.01 of the given byte
        // divided by 255.
        listOf(0x1A, 0x2A, 0x6C).zip(rgb).forEach { (c, v) -> assertEquals(c / 255.0, v, 0.01) }

        tap("Remove")
        rule.until(60_000) { page(id).signatures.isEmpty() }

        // The saved signature is offered next time: picking it places it, and it can be deleted.
        sign()
        tap("Signature")
        tap("Saved signature")
        rule.until(60_000) { page(id).signatures.size == 1 }
        sign()
        tap("Signature")
        tap("Delete saved signature")
        rule.until(60_000) { vm.signatures.value.size == savedSignatureCount }
    }

    /** A dialog with a text field never idles under Robolectric on a window wider than 320dp (robolectric#8460). */
    @Config(qualifiers = "h891dp")
    @Test fun addsATextStampAndAnImageStamp() {
        val id = open(1)
        sign()
        tap("Stamp")
        tap("Add today's date")
        tap("Blue")
        tap("Add stamp")
        rule.until(60_000) { page(id).stamps.size == 1 }
        // A text stamp with no label entered gets the label RECEIVED.
        val text = page(id).stamps.single()
        assertEquals("RECEIVED", text.label)
        // The stamp's asset must be a non-empty file in the document store.
        assertTrue(vm.store.sourceFile(id, text.asset).length() > 0)

        val own = png("own", 300, 120) { it.drawCircle(150f, 60f, 50f, Paint().apply { color = Color.RED }) }
        sign()
        tap("Stamp")
        tap("Use my own image (PNG)…")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, own)
        rule.until(60_000) { page(id).stamps.size == 2 }
        // The image is 300×120, so its aspect is 300 / 120 = 2.5. It is the second stamp added,
        // hence index 1.
        assertEquals(2.5, page(id).stamps[1].aspect, 1e-9)
    }

    @Test fun addsInitialsToAllPagesThenRemovesTheBatch() {
        val id = open(2)
        drawAndPlace("Initials on pages")
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        tap("Add to 2 page(s)")
        // The button's label carries the page count of the two-page document; the wait ends once
        // each page holds exactly one mark.
        rule.until(60_000) { (0..1).all { page(id, it).signatures.size == 1 } }
        val batch = page(id).signatures.single().batch
        // Both placements share one non-null batch, and the second page's mark has the PARAPH
        // role, which is what lets one removal clear both pages.
        assertTrue(batch != null && page(id, 1).signatures.single().let { it.batch == batch && it.role == PlacedSignature.Role.PARAPH })

        // Tapping the initials on the page (found by their ink on screen) opens their panel.
        tapInk(InkColors.BLUE)
        tap("Remove these initials from all pages")
        rule.until(60_000) { (0..1).all { page(id, it).signatures.isEmpty() } }
    }

    /** Taps the middle of the pixels drawn in [argb] on screen. */
    private fun tapInk(argb: Int) {
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        // Renders the whole window into a bitmap on the UI thread so the pixels match what the
        // screen shows.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { root.draw(Canvas(shot)) }
        var n = 0; var sx = 0L; var sy = 0L
        for (y in 0 until shot.height) for (x in 0 until shot.width) {
            val p = shot.getPixel(x, y)
            // Counts a pixel when the sum of its absolute red, green and blue differences from
            // argb is under 40. Coordinates are summed in Long because a full-window scan can hold
            // millions of pixels.
            if (abs(Color.red(p) - Color.red(argb)) + abs(Color.green(p) - Color.green(argb)) + abs(Color.blue(p) - Color.blue(argb)) < 40) {
                n++; sx += x; sy += y
            }
        }
        assertTrue("no ink on screen", n > 0)
        // Clicks the centroid of the matching pixels; for example, hits at (10, 5) and (20, 5)
        // give (15, 5). The n > 0 assertion above rules out dividing by zero.
        rule.onRoot().performTouchInput { click(Offset(sx.toFloat() / n, sy.toFloat() / n)) }
        rule.waitForIdle()
    }
}
