package ma.solutions99.fieldscan.next.ui.about

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import ma.solutions99.fieldscan.next.BuildConfig
import ma.solutions99.fieldscan.next.MainActivity
import ma.solutions99.fieldscan.next.core.VersionNames
import ma.solutions99.fieldscan.next.platform.AppUpdater
import ma.solutions99.fieldscan.next.platform.UpdateServerStandIn
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.TestTags
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** About & updates through MainActivity, against the stand-in update server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h1600dp")
class AboutScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val updater get() = ViewModelProvider(rule.activity)[AppViewModel::class.java].updater

    /** Lets the app's silent start-up check, if due, finish (nothing is served yet), then serves [publish] and opens About. */
    private fun openAbout(publish: () -> Unit) {
        rule.waitForIdle()
        rule.waitUntil(60_000) { updater.state.value != AppUpdater.State.Checking }
        publish()
        rule.onNodeWithText("About").performClick()
        rule.onNodeWithTag(TestTags.ABOUT_CHECK_UPDATES).performClick()
        rule.waitUntil(60_000) { updater.state.value.let { it is AppUpdater.State.Available || it is AppUpdater.State.Failed } }
    }

    @After fun withdraw() = UpdateServerStandIn.withdraw()

    @Test fun checkForUpdatesShowsTheNewerReleaseAndTheLibraryItsTile() {
        val next = VersionNames.of(BuildConfig.VERSION_CODE + 1L)
        openAbout { UpdateServerStandIn.publish(ByteArray(64), BuildConfig.VERSION_CODE + 1L) }
        rule.onNodeWithTag(TestTags.ABOUT_UPDATE_STATUS).assertTextEquals("Version $next is available")
        rule.onNodeWithText("Download and install").assertExists()
        rule.onNodeWithTag(TestTags.ABOUT_BACK).performClick()
        rule.onNodeWithText("Update $next available").assertExists()
    }

    @Test fun aManifestThePolicyRejectsShowsItsMessage() {
        openAbout {
            UpdateServerStandIn.publish(ByteArray(64), BuildConfig.VERSION_CODE + 1L, manifest = """{"schema": 2}""")
        }
        rule.onNodeWithTag(TestTags.ABOUT_UPDATE_STATUS).assertTextEquals("Update channel does not match FieldScan Next")
    }
}
