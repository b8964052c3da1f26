/*
 * Runs AppUpdater under Robolectric against releases published through UpdateServerStandIn.
 * Writing last_check_ms in the "updates" preferences controls when a silent check runs. One test
 * walks that daily gate. The other publishes a checksum taken from a different array of the same
 * length, and expects the install to fail before any activity starts.
 */
package ma.solutions99.fieldscan.next.platform

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import ma.solutions99.fieldscan.next.BuildConfig
import ma.solutions99.fieldscan.next.core.update.UpdatePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Withdrawing after each test keeps one test's published release from reaching the next.
     */
    @After fun withdraw() = UpdateServerStandIn.withdraw()

    @Test fun silentCheckWaitsADayAfterTheLastCheck() = runBlocking {
        UpdateServerStandIn.publish(ByteArray(64), BuildConfig.VERSION_CODE + 1L)
        val prefs = app.getSharedPreferences("updates", Context.MODE_PRIVATE)
        val updater = AppUpdater(app)
        val now = System.currentTimeMillis()
        // A last check one twenty-fourth of a day ago is too recent, so the silent check leaves
        // the state Idle.
        prefs.edit().putLong("last_check_ms", now - UpdatePolicy.DAY_MS / 24).commit()
        updater.check(false)
        assertEquals(AppUpdater.State.Idle, updater.state.value)

        // Exactly one DAY_MS ago is on the due boundary, so the newer published version shows as
        // Available.
        prefs.edit().putLong("last_check_ms", now - UpdatePolicy.DAY_MS).commit()
        updater.check(false)
        assertTrue(updater.state.value.toString(), updater.state.value is AppUpdater.State.Available)
    }

    @Test fun downloadWithAnotherChecksumNeverReachesTheInstaller() = runBlocking {
        val apk = "not the published package".toByteArray()
        UpdateServerStandIn.publish(apk, BuildConfig.VERSION_CODE + 2L, sha256 = UpdatePolicy.sha256(ByteArray(apk.size)))
        val updater = AppUpdater(app)
        updater.check(true)
        updater.install((updater.state.value as AppUpdater.State.Available).release)
        assertEquals(AppUpdater.State.Failed("Download checksum does not match. Try again."), updater.state.value)
        // No activity was started, so the mismatched file never reached an installer.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
