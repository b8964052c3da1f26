/*
 * Drives AppViewModel under Robolectric by pumping the main looper until each launched job
 * completes, then checks results through its store and message state. The cases are: a batch with
 * one unreadable file, a rename made while an import runs, combining a document with an id that no
 * longer loads, exporting an empty document, and the start-up sweep of old export folders and of
 * documents saved by a newer schema. Every test builds a fresh view-model with started(), which
 * waits for loaded before any operation.
 */
package ma.solutions99.fieldscan.next.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.model.SourceKind
import ma.solutions99.fieldscan.next.platform.PaperSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Rules and error paths of the view-model's operations (the jobs themselves run through the screens). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Runs the main looper until [done] holds; the view-model's work runs there and on IO. */
    private fun until(done: () -> Boolean) {
        // A 60 s deadline: check fails the test with "timed out" instead of hanging.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            // idle runs the tasks queued on the main looper so far, and the 5 ms sleep lets IO
            // work post the next ones.
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    private fun started(): AppViewModel = AppViewModel(app).also { vm -> until { vm.loaded.value } }

    /**
     * Waits for a job returned by the view-model without blocking the looper that job needs.
     */
    private fun Job.finish() = until { isCompleted }

    private fun picture(name: String): File {
        val bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        // A white 280 x 220 rectangle, inset 60 px and 40 px, on a dark grey 400 x 300 picture.
        Canvas(bmp).apply { drawColor(Color.DKGRAY); drawRect(60f, 40f, 340f, 260f, android.graphics.Paint().apply { color = Color.WHITE }) }
        return File(app.cacheDir, name).apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    @Test fun importKeepsReadableFilesAndReportsTheUnreadableOne() {
        val vm = started()
        val doc = runBlocking { vm.createDraft() }
        // The name ends in .jpg, but the bytes are text that no decoder reads.
        val bad = File(app.cacheDir, "bad.jpg").apply { writeText("not an image") }
        val uris = listOf(picture("a.jpg"), bad, picture("b.jpg")).map { Uri.fromFile(it) }
        // The bad file sits in the middle, so the test also shows it does not stop the file after
        // it.
        vm.addFiles(doc.id, uris).finish()
        assertEquals(2, vm.store.load(doc.id)!!.pages.size)
        val message = vm.message.value!!
        // Only the start and end of the message are fixed; whatever lies between them is not
        // checked.
        assertTrue(message, message.startsWith("Added 2 page(s).") && message.endsWith(" 1 file(s) could not be read."))
    }

    @Test fun aChangeMadeWhileAnImportRunsIsSavedAfterIt() {
        val vm = started()
        val doc = runBlocking { vm.createDraft() }
        // The import is started but not awaited, so the rename below runs while it is in progress.
        val importing = vm.addFiles(doc.id, listOf(Uri.fromFile(picture("a.jpg"))))
        vm.rename(doc.id, "Invoices").finish()
        importing.finish()
        val saved = vm.store.load(doc.id)!!
        assertEquals("Invoices", saved.title)
        // Both the new title and the imported page must survive, so neither save may overwrite the
        // other.
        assertEquals(1, saved.pages.size)
    }

    @Test fun combineSkipsWhatNoLongerLoadsAndCopiesPagesIntoTheNewDocument() {
        val vm = started()
        val source = runBlocking { vm.createDraft() }
        // Three arbitrary bytes, so that the copy can be checked byte for byte.
        vm.store.sourceFile(source.id, "p1.src").writeBytes(byteArrayOf(1, 2, 3))
        vm.store.save(source.copy(pages = listOf(Page(id = "p1", source = "p1.src", kind = SourceKind.IMAGE))))
        var combinedId: String? = null
        // "gone" is an id with no stored document, which combine must skip.
        vm.combine(listOf(source.id, "gone")) { combinedId = it }.finish()
        assertEquals("1 selected document(s) could not be read and were skipped.", vm.message.value)
        val combined = vm.store.load(combinedId!!)!!
        assertFalse(combined.draft)
        assertEquals(1, combined.pages.size)
        // Every page of the new document must have its own copy of the source bytes under the new
        // document's id.
        assertTrue(combined.pages.all { vm.store.sourceFile(combined.id, it.source).readBytes().contentEquals(byteArrayOf(1, 2, 3)) })
    }

    @Test fun exportOfADocumentWithoutPagesFailsAndKeepsNoFile() {
        val vm = started()
        val doc = runBlocking { vm.createDraft() }
        var ready: File? = null
        vm.exportPdf(doc.id, PaperSize.A4) { ready = it }.finish()
        // The ready callback must never be called for a document with no pages.
        assertEquals(null, ready)
        assertTrue(vm.message.value!!, vm.message.value!!.contains("Add at least one page first"))
        assertTrue(File(app.cacheDir, "exports").walk().none { it.isFile })
    }

    @Test fun startUpPrunesOldExportsAndReportsDocumentsOfANewerVersion() {
        val now = System.currentTimeMillis()
        // The folder name carries a timestamp 8 days old (8 × 86,400,000 ms), while the next
        // folder is named with now and must survive.
        val old = File(app.cacheDir, "exports/d-${now - 8 * 86_400_000L}").apply { mkdirs() }
        val newest = File(app.cacheDir, "exports/d-$now").apply { mkdirs() }
        // A document file with schema 2, which the expected message counts as saved by a newer app
        // version.
        File(app.filesDir, "library/docs/n").apply { mkdirs() }.resolve("doc.json").writeText(
            """{"schema":2,"id":"n","title":"t","createdAt":1,"updatedAt":1,"pages":[]}"""
        )
        val vm = started()
        assertFalse(old.exists())
        assertTrue(newest.exists())
        assertEquals(
            "1 document(s) could not be opened and were left untouched on disk (1 saved by a newer app version).",
            vm.message.value,
        )
    }
}
