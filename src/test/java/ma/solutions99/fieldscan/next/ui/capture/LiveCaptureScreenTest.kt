package ma.solutions99.fieldscan.next.ui.capture

import ma.solutions99.fieldscan.next.appRule
import ma.solutions99.fieldscan.next.until
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.compose.rememberNavController
import ma.solutions99.fieldscan.next.ui.nav.FieldScanDestinations
import ma.solutions99.fieldscan.next.ui.theme.FieldScanNextTheme
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.launch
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

/** Live capture in MainActivity, on its route beside the document route: Robolectric has no camera, so pages come from the system camera app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class LiveCaptureScreenTest {
    @get:Rule val rule = appRule()

    private val vm by lazy { ViewModelProvider(rule.activity)[AppViewModel::class.java] }

    @Before fun grantCamera() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
    }

    private fun has(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /** Shows the screen in MainActivity as the start of a NavHost that also holds the document route. */
    private fun show(doc: String) {
        rule.runOnUiThread {
            rule.activity.setContent {
                FieldScanNextTheme {
                    val nav = rememberNavController()
                    NavHost(nav, FieldScanDestinations.LIVE) {
                        composable(FieldScanDestinations.LIVE, listOf(navArgument("docId") { defaultValue = doc })) { LiveCaptureScreen(vm, doc, nav) }
                        composable(FieldScanDestinations.DOCUMENT) { Text("Document ${it.arguments?.getString("docId")}") }
                    }
                }
            }
        }
        rule.waitForIdle()
    }

    /** Opens the live screen on a new draft; returns the draft's id. */
    private fun openLive(): String {
        rule.until(60_000) { vm.loaded.value }
        var id: String? = null
        rule.runOnUiThread { vm.viewModelScope.launch { id = vm.createDraft().id } }
        rule.until(60_000) { id?.let { vm.document(it) } != null }
        show(id!!)
        // CameraX finds no camera here, so the screen falls back to the system camera app.
        rule.until(60_000) { has(TestTags.CAMERA_UNAVAILABLE) }
        return id!!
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
        rule.until(300_000) { has(TestTags.REVIEW_DONE) }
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
    }
}
