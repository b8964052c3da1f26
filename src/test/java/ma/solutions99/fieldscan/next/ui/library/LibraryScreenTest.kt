/*
 * Shares a fixture for library-level UI tests: a wide screen, the app's rule and helpers that
 * build finished documents directly through AppViewModel. Each helper call waits on the
 * view-model's state rather than on the UI, because work runs on the main looper and on IO. saved
 * first waits for start-up, then creates a draft, adds generated pictures, finishes and renames
 * it, and clears the import message. LibraryScreenTest uses these documents to check search,
 * import through the system picker and merging.
 */
package ma.solutions99.fieldscan.next.ui.library

import ma.solutions99.fieldscan.next.appRule
import ma.solutions99.fieldscan.next.until
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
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

/** The app on a screen wide enough for the library's header and cards, with documents made through the view-model. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1200dp-h1600dp")
abstract class LibraryFixture {
    @get:Rule val rule = appRule()

    /**
     * Fetched on each access, so it always belongs to the rule's current activity.
     */
    val vm: AppViewModel get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    /** Runs the main looper until [done] holds; the view-model's work runs there and on IO. */
    fun until(done: () -> Boolean) = rule.until(120_000, done)

    /**
     * A Job's work needs the looper to run, so finishing means polling until isCompleted holds
     * instead of calling join.
     */
    private fun Job.finish() = until { isCompleted }

    /** A PNG of a light page on a dark desk. */
    fun picture(name: String): Uri {
        val bmp = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)
        // A 200×150 image with a white rectangle inset on a dark gray fill, the same kind of page
        // the import path receives from a camera or picker.
        Canvas(bmp).apply { drawColor(Color.DKGRAY); drawRect(30f, 20f, 170f, 130f, Paint().apply { color = Color.WHITE }) }
        val file = File(rule.activity.cacheDir, name)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** A finished document titled [title] with [pages] imported pages; returns its id. */
    fun saved(title: String, pages: Int): String {
        until { vm.loaded.value }  // createDraft waits for start-up, which needs the main thread runBlocking holds
        // Runs createDraft on the test thread; this only works because loaded is already true, as
        // the comment above explains.
        val id = runBlocking { vm.createDraft() }.id
        // Each page gets its own file named after the title and page number, so two documents
        // never share a picture.
        vm.addFiles(id, (1..pages).map { picture("$title-$it.png") }).finish()
        vm.finishDraft(id).finish()
        vm.rename(id, title).finish()
        // Waits until the renamed title shows in the document list, since tests look documents up
        // by title.
        until { vm.documents.value.any { it.title == title } }
        // The import's snackbar would cover the library's selection bar.
        vm.consumeMessage()
        return id
    }

    /**
     * Throws unless exactly one document has this title.
     */
    fun pages(title: String) = vm.documents.value.single { it.title == title }.pages.size
}

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryScreenTest : LibraryFixture() {
    @Test fun listsSavedDocumentsAndSearchFiltersThemByTitle() {
        saved("Tax return 2023", 1)
        saved("Garden invoice", 1)
        rule.onNodeWithText("Tax return 2023").assertExists()
        rule.onNodeWithText("Garden invoice").assertExists()
        // The padded upper-case query still matching shows that search ignores surrounding spaces
        // and letter case.
        rule.onNode(hasSetTextAction()).performTextInput(" TAX ")
        rule.onNodeWithText("1 match(es)").assertExists()
        rule.onNodeWithText("Tax return 2023").assertExists()
        rule.onNodeWithText("Garden invoice").assertDoesNotExist()
    }

    @Test fun importOfTwoPickedImagesCreatesADocumentWithTwoPagesAndOpensIt() {
        rule.onNodeWithText("Photos and PDFs").performClick()
        val activity = shadowOf(rule.activity)
        until { activity.peekNextStartedActivityForResult() != null }
        val picker = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // The two pictures come back as ClipData items, the form a multi-select picker result
        // takes, instead of a single data Uri.
        val picked = ClipData.newRawUri(null, picture("one.png")).apply { addItem(ClipData.Item(picture("two.png"))) }
        activity.receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = picked })
        // Waits for a single document with two pages and no busy state.
        until { vm.documents.value.singleOrNull()?.pages?.size == 2 && vm.busy.value == null }
        // The library header disappearing shows the new document was opened.
        rule.onNodeWithText("Your documents").assertDoesNotExist()
        rule.onNodeWithText(vm.documents.value.single().title).assertExists()
    }

    @Test fun combiningTwoSelectedDocumentsOpensANewOneHoldingAllTheirPages() {
        saved("First", 1)
        saved("Second", 2)
        rule.onNodeWithText("Pick documents to merge").performClick()
        rule.onNodeWithText("First").performClick()
        rule.onNodeWithText("Second").performClick()
        // Skips any node that also carries the "Pick documents to merge" text, so only the
        // separate Combine action is clicked.
        rule.onNode(hasText("Combine") and !hasText("Pick documents to merge")).performClick()
        until { vm.documents.value.size == 3 && vm.busy.value == null }
        val combined = vm.documents.value.single { it.title.startsWith("Combined ") }
        // One page from First plus two from Second gives 3.
        assertEquals(3, combined.pages.size)
        rule.onNodeWithText("Your documents").assertDoesNotExist()
        rule.onNodeWithText(combined.title).assertExists()
    }
}
