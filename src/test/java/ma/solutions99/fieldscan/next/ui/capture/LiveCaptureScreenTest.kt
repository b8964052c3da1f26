package ma.solutions99.fieldscan.next.ui.capture

import ma.solutions99.fieldscan.next.appRule
import ma.solutions99.fieldscan.next.has
import ma.solutions99.fieldscan.next.until
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import ma.solutions99.fieldscan.next.MainActivity
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.TestTags
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Live capture opened by the library's New scan in MainActivity: Robolectric has no camera, so pages come from the system camera app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class LiveCaptureScreenTest {
    @get:Rule val rule = appRule(StandardTestDispatcher())

    private val vm by lazy { ViewModelProvider(rule.activity)[AppViewModel::class.java] }

    @Before fun grantCamera() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
    }

    /** Opens the live screen with the library's New scan; returns the new draft's id. */
    private fun openLive(): String {
        rule.until(60_000) { vm.loaded.value }
        rule.onNodeWithText("New scan").performClick()
        // CameraX finds no camera here, so the screen falls back to the system camera app.
        rule.until(60_000) { rule.has(hasTestTag(TestTags.CAMERA_UNAVAILABLE)) }
        return vm.documents.value.single { it.draft }.id
    }

    /** Answers the camera app's request: [photo] writes the picture into the file behind its Uri. */
    private fun systemCamera(photo: Boolean) {
        rule.onNodeWithTag(TestTags.CAMERA_SYSTEM_APP).performClick()
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val file = File(vm.captureDir, uri.lastPathSegment!!)
        if (photo) {
            val bmp = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            c.drawColor(Color.DKGRAY)
            c.drawRect(80f, 80f, 400f, 560f, Paint().apply { color = Color.WHITE })
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        rule.runOnUiThread {
            activity.receiveResult(request.intent, if (photo) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
        }
    }

    @Test fun closeDiscardsAnEmptyDraftAndSystemCameraPagesAreReviewedIntoTheDraft() {
        // Closing with no page removes the draft.
        val empty = openLive()
        rule.onNodeWithTag(TestTags.CAMERA_CLOSE).performClick()
        rule.until(60_000) { vm.document(empty) == null }

        val id = openLive()
        systemCamera(photo = true)
        // The root's busy scrim takes taps until the page is stored, then its message lies over the buttons a while.
        rule.until(300_000) { rule.has(hasTestTag(TestTags.REVIEW_DONE)) && vm.busy.value == null }
        rule.until(10_000) { vm.message.value == null }
        assertEquals(1, vm.document(id)!!.pages.size)
        // Continue goes back for the next page; a cancelled picture adds none.
        rule.onNodeWithText("Next page").performClick()
        rule.onNodeWithTag(TestTags.CAMERA_BATCH).assertTextEquals("Scanning: 1 page saved")
        systemCamera(photo = false)
        rule.waitForIdle()
        assertEquals(1, vm.document(id)!!.pages.size)
        assertEquals(0, vm.captureDir.listFiles()!!.size)
        rule.onNodeWithTag(TestTags.CAMERA_DONE).performClick()
        rule.until(60_000) { vm.document(id)?.draft == false }
        rule.until(60_000) { rule.has(hasText("Page 1 of 1")) }
    }
}
