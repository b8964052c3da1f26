/*
 * Drives the document editor through MainActivity. Each test imports generated sheet images into a
 * new draft, finishes it, opens it from the library by its title, and then works the editor by
 * tapping labelled nodes. The cases cover reordering, rotating and deleting pages, renaming (a
 * blank title is refused), exporting at A4 to a Uri picked through ACTION_CREATE_DOCUMENT, showing
 * recognized text, and checking that EnhanceControls previews only the page currently shown. Page
 * state is read back through vm.document, not from the screen.
 */
package ma.solutions99.fieldscan.next.ui.document

import ma.solutions99.fieldscan.next.appRule
import ma.solutions99.fieldscan.next.has
import ma.solutions99.fieldscan.next.until
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import kotlinx.coroutines.runBlocking
import ma.solutions99.fieldscan.next.MainActivity
import ma.solutions99.fieldscan.next.core.imaging.Adjustments
import ma.solutions99.fieldscan.next.core.imaging.Enhancement
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.enhance.EnhanceControls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The editor through MainActivity: a document is made in the library, then opened from it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class DocumentScreenTest {
    @get:Rule val rule = appRule()

    /**
     * A getter, so every access asks the activity's ViewModelProvider again.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /** A white sheet on a dark table, [lines] of black text on it when given, as a file Uri. */
    private fun sheet(name: String, vararg lines: String): Uri {
        // Blank sheets are 150 x 200. Sheets with text are 600 x 800, which leaves room for 56 px
        // lines every 100 px from baseline 180, e.g. the third at 380.
        val bmp = Bitmap.createBitmap(if (lines.isEmpty()) 150 else 600, if (lines.isEmpty()) 200 else 800, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.DKGRAY)
        // The sheet is inset 8% at the sides and 6% at top and bottom, e.g. 48–552 x 48–752 px on
        // a 600 x 800 bitmap.
        c.drawRect(bmp.width * 0.08f, bmp.height * 0.06f, bmp.width * 0.92f, bmp.height * 0.94f, Paint().apply { color = Color.WHITE })
        val ink = Paint().apply { color = Color.BLACK; textSize = 56f; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
        lines.forEachIndexed { i, t -> c.drawText(t, 90f, 180f + i * 100f, ink) }
        val f = File(rule.activity.cacheDir, "$name.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    /** Imports the sheets into a new document and opens it from the library; returns its id. */
    private fun open(vararg sheets: Uri): String {
        rule.until(120_000) { vm.loaded.value }  // createDraft waits for start-up, which needs the main thread runBlocking holds
        val id = runBlocking { vm.createDraft() }.id
        // Import and finishing run as separate jobs, and each is awaited before the next starts,
        // so the draft is complete before it is finished.
        val imported = vm.addFiles(id, sheets.toList())
        rule.until(120_000) { imported.isCompleted }
        val finished = vm.finishDraft(id)
        rule.until(60_000) { finished.isCompleted }
        // One page per sheet, or the editor steps below would act on the wrong pages.
        assertEquals(sheets.size, pages(id).size)
        // The import's snackbar would lie over the dock.
        rule.runOnUiThread { vm.consumeMessage() }
        // Opens the document by tapping its title in the library list.
        rule.onNodeWithText(vm.document(id)!!.title).performClick()
        rule.waitForIdle()
        return id
    }

    /** Clicks the first node showing [label], scrolled into view first where it sits in a scrolling row. */
    private fun tap(label: String) {
        val node = rule.onAllNodes(hasText(label) or hasContentDescription(label)).onFirst()
        // performScrollTo throws for a node outside any scrolling container, and runCatching lets
        // the click go ahead anyway.
        runCatching { node.performScrollTo() }
        node.performClick()
        // Moves the Compose clock 500 ms so that animations and delayed effects started by the tap
        // run before the next check.
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
    }

    private fun pages(id: String) = vm.document(id)!!.pages

    @Test fun editsPages() {
        val id = open(sheet("a"), sheet("b"), sheet("c"))
        val (p1, p2, p3) = pages(id).map { it.id }

        // Shows page 2, so the page actions below act on it.
        tap("Page 2 of 3")
        rule.onNodeWithText("Page 2 of 3").assertExists()
        tap("Page")
        tap("Move earlier")
        // Move earlier swaps the shown page 2 with page 1.
        rule.until(10_000) { pages(id).map { it.id } == listOf(p2, p1, p3) }
        tap("Rotate")
        // Rotate acts on the shown page, which is now first, so its rotation must reach 1.
        rule.until(10_000) { pages(id)[0].rotation == 1 }
        tap("Page")
        tap("Delete page")
        // tap clicked the first "Delete page" node, the menu entry; this click is the one with a
        // click action, the confirm button.
        rule.onNode(hasText("Delete page") and hasClickAction()).performClick()
        // The shown page, p2, is gone, and the other two keep their order.
        rule.until(10_000) { pages(id).map { it.id } == listOf(p1, p3) }
    }

    /** A dialog with a text field never idles under Robolectric on a window wider than 320dp (robolectric#8460). */
    @Config(qualifiers = "h891dp")
    @Test fun renames() {
        val id = open(sheet("a"), sheet("b"))
        tap(vm.document(id)!!.title)
        rule.onNode(hasSetTextAction()).performTextReplacement("Site visit")
        rule.onNode(hasText("Rename") and hasClickAction()).performClick()
        rule.until(10_000) { vm.document(id)!!.title == "Site visit" }
        tap("Site visit")
        // A title of only spaces must be refused, so after Rename the title stays "Site visit".
        rule.onNode(hasSetTextAction()).performTextReplacement("  ")
        rule.onNode(hasText("Rename") and hasClickAction()).performClick()
        rule.waitForIdle()
        assertEquals("Site visit", vm.document(id)!!.title)
    }

    @Test fun exportsAtA4ToAPickedUri() {
        val id = open(sheet("a"), sheet("b"))
        val picked = Uri.parse("content://ma.solutions99.fieldscan.next.test/visit.pdf")
        val saved = ByteArrayOutputStream()
        // The shadow resolver sends whatever is written to the picked Uri into saved.
        shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver).registerOutputStream(picked, saved)
        tap("Export PDF")
        tap("A4")
        // The earlier tap opened the export options; this clicks the button that starts the
        // export.
        rule.onNode(hasText("Export PDF") and hasClickAction()).performClick()
        val activity = shadowOf(rule.activity)
        rule.until(60_000) { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // Answers the create-document request with the picked Uri, as the system picker would.
        rule.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked)) }
        // ISO-8859-1 maps each byte to one char, so binary parts of the PDF survive in the string.
        // The export is done once the %%EOF trailer arrives.
        rule.until(30_000) { saved.toString(Charsets.ISO_8859_1).trimEnd().endsWith("%%EOF") }
        val pdf = saved.toString(Charsets.ISO_8859_1)
        // Matches /Type /Page not followed by "s" or another word char, so the /Pages tree node is
        // not counted. The count must equal the document's page count.
        assertEquals(pages(id).size, Regex("/Type\\s*/Page(?![s\\w])").findAll(pdf).count())
    }

    @Test fun showsThePageText() {
        open(sheet("t", "INVOICE", "PAYMENT", "RECEIVED"))
        tap("Text")
        // Recognition can take a while, so this waits up to 120 s for the first word to appear.
        rule.until(120_000) { rule.has(hasText("INVOICE", substring = true)) }
        rule.onNode(hasText("PAYMENT", substring = true)).assertExists()
    }

    /** With Enhance open, a page change previews the new page only, never the old page's image in the new page's look. */
    @Test fun enhancePreviewsOnlyTheShownPage() {
        rule.until(120_000) { vm.loaded.value }
        val id = runBlocking { vm.createDraft() }.id
        // Grainy photos, so that loading one takes longer than the preview's 60 ms pause.
        fun photo(name: String, tone: Int) = File(rule.activity.cacheDir, "$name.jpg").apply {
            val grain = Random(1)
            // 12 million grey pixels with seeded noise of 0–47: dark values fall in 40–87 and
            // light ones in 200–247, both far from the 128 used as the threshold.
            val px = IntArray(3000 * 4000) { (tone + grain.nextInt(48)).let { v -> Color.rgb(v, v, v) } }
            outputStream().use { Bitmap.createBitmap(px, 3000, 4000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        }.let(Uri::fromFile)
        val imported = vm.addFiles(id, listOf(photo("dark", 40), photo("light", 200)))
        rule.until(120_000) { imported.isCompleted }
        // ORIGINAL enhancement keeps each preview's centre pixel close to its photo's tone.
        val (dark, light) = pages(id).map { it.copy(enhancement = Enhancement.ORIGINAL) }
        // Holding the page in state makes a change to it recompose EnhanceControls.
        val page = mutableStateOf(dark)
        val shown = mutableListOf<Int>()   // red channel at the centre of each preview sent
        // With autoAdvance off, the clock moves only when the test advances it, so the preview's
        // pause runs on the test's schedule.
        rule.mainClock.autoAdvance = false
        rule.runOnUiThread {
            rule.activity.setContent {
                EnhanceControls(vm, id, page.value, compact = false, onPreview = { b ->
                    b?.asAndroidBitmap()?.let { synchronized(shown) { shown += Color.red(it.getPixel(it.width / 2, it.height / 2)) } }
                })
            }
        }
        // Each round advances one 16 ms frame, then checks done under the same lock the callback
        // uses.
        fun framesUntil(done: () -> Boolean) = rule.until(60_000) { rule.mainClock.advanceTimeBy(16); synchronized(shown) { done() } }
        framesUntil { shown.isNotEmpty() }
        // Every preview of the dark page must be dark; the list is cleared so that only previews
        // after the switch are judged.
        synchronized(shown) { assertTrue(shown.toString(), shown.all { it < 128 }); shown.clear() }
        // The switch is applied in one snapshot from the test thread. A contrast change gives the
        // new page a look of its own.
        Snapshot.withMutableSnapshot { page.value = light.copy(adjust = Adjustments(contrast = 0.2)) }
        // 100 ms is past the preview's 60 ms pause, so a preview for the light page starts.
        rule.mainClock.advanceTimeBy(100)
        Thread.sleep(1_500)   // a preview rendered from the dark page's image would arrive now
        framesUntil { shown.isNotEmpty() }
        // Every preview sent after the switch must come from the light page.
        synchronized(shown) { assertTrue(shown.toString(), shown.all { it > 128 }) }
    }
}
