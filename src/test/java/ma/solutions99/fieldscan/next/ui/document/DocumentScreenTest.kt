package ma.solutions99.fieldscan.next.ui.document

import ma.solutions99.fieldscan.next.appRule
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.launch
import ma.solutions99.fieldscan.next.MainActivity
import ma.solutions99.fieldscan.next.ui.AppViewModel
import org.junit.Assert.assertEquals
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

    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /** A white sheet on a dark table with [lines] of large black text, as a file Uri. */
    private fun sheet(name: String, lines: List<String>): Uri {
        val bmp = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.DKGRAY)
        c.drawRect(60f, 60f, 840f, 1140f, Paint().apply { color = Color.WHITE })
        val ink = Paint().apply { color = Color.BLACK; textSize = 72f; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
        lines.forEachIndexed { i, t -> c.drawText(t, 120f, 260f + i * 130f, ink) }
        val f = File(rule.activity.cacheDir, "$name.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    /** Imports the sheets into a new document and opens it from the library; returns its id. */
    private fun open(vararg sheets: Uri): String {
        var id: String? = null
        rule.waitUntil(10_000) { vm.loaded.value }
        rule.runOnUiThread {
            vm.viewModelScope.launch {
                val d = vm.createDraft()
                vm.addFiles(d.id, sheets.toList()).join()
                vm.finishDraft(d.id).join()
                id = d.id
            }
        }
        rule.waitUntil(60_000) { id?.let { vm.document(it)?.draft } == false }
        rule.onNodeWithText(vm.document(id!!)!!.title).performClick()
        rule.waitForIdle()
        return id!!
    }

    private fun tap(label: String) =
        rule.onAllNodes(hasText(label) or hasContentDescription(label)).onFirst().performClick()

    private fun pages(id: String) = vm.document(id)!!.pages

    @Test fun editsPagesRenamesAndExports() {
        val id = open(sheet("a", listOf("ONE")), sheet("b", listOf("TWO")), sheet("c", listOf("THREE")))
        val (p1, p2, p3) = pages(id).map { it.id }

        tap("Page 2 of 3")
        rule.onNodeWithText("Page 2 of 3").assertExists()
        tap("Page")
        tap("Move earlier")
        rule.waitUntil(10_000) { pages(id).map { it.id } == listOf(p2, p1, p3) }
        tap("Rotate")
        rule.waitUntil(10_000) { pages(id)[0].rotation == 1 }
        tap("Page")
        tap("Delete page")
        rule.onNode(hasText("Delete page") and hasClickAction()).performClick()
        rule.waitUntil(10_000) { pages(id).map { it.id } == listOf(p1, p3) }

        tap(vm.document(id)!!.title)
        rule.onNode(hasSetTextAction()).performTextReplacement("Site visit")
        rule.onNode(hasText("Rename") and hasClickAction()).performClick()
        rule.waitUntil(10_000) { vm.document(id)!!.title == "Site visit" }
        tap("Site visit")
        rule.onNode(hasSetTextAction()).performTextReplacement("  ")
        rule.onNode(hasText("Rename") and hasClickAction()).performClick()
        rule.waitForIdle()
        assertEquals("Site visit", vm.document(id)!!.title)

        val picked = Uri.parse("content://ma.solutions99.fieldscan.next.test/visit.pdf")
        val saved = ByteArrayOutputStream()
        shadowOf(ApplicationProvider.getApplicationContext<Application>().contentResolver).registerOutputStream(picked, saved)
        tap("Export PDF")
        tap("A4")
        rule.onNode(hasText("Export PDF") and hasClickAction()).performClick()
        val activity = shadowOf(rule.activity)
        rule.waitUntil(60_000) { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        rule.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked)) }
        rule.waitUntil(30_000) { saved.toString(Charsets.ISO_8859_1).trimEnd().endsWith("%%EOF") }
        val pdf = saved.toString(Charsets.ISO_8859_1)
        assertEquals(pages(id).size, Regex("/Type\\s*/Page(?![s\\w])").findAll(pdf).count())
    }

    @Test fun showsThePageText() {
        open(sheet("t", listOf("INVOICE", "PAYMENT", "RECEIVED")))
        tap("Text")
        rule.waitUntil(120_000) {
            rule.onAllNodes(hasText("INVOICE", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNode(hasText("PAYMENT", substring = true)).assertExists()
    }
}
