/*
 * Checks how UpdatePolicy parses a release manifest, verifies a downloaded file against that
 * manifest and the installed package, and decides when an automatic check is due. The manifest
 * template carries the real checksum and size of a small byte array. Failure cases assert the
 * exact user-facing message, so rewording one breaks these tests.
 */
package ma.solutions99.fieldscan.next.core.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The update policy: what a manifest must say and what a download must prove. */
class UpdatePolicyTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * 64 hex digits, the length of a SHA-256 digest; the manifest writes it upper-case, and parse
     * must hand it back lower-case.
     */
    private val cert = "ab".repeat(32)
    private val apk = "not really an apk".toByteArray()
    /**
     * Only apkUrl varies between calls; the checksum and size come from apk, so they match the
     * file until a test rewrites it.
     */
    private fun manifest(url: String = "https://vendor.example/fieldscan-next/releases/fs-7.apk") = """
        {"schema":1,"applicationId":"${UpdatePolicy.APP_ID}","versionCode":7,"versionName":"1.7",
         "apkUrl":"$url","sha256":"${UpdatePolicy.sha256(apk)}","bytes":${apk.size},
         "signingCertificateSha256":"${cert.uppercase()}"}"""

    @Test fun acceptsOnlyAPinnedDownloadAddress() {
        val r = UpdatePolicy.parse(manifest())
        assertEquals(cert, r.signingCertSha256)
        assertTrue(UpdatePolicy.isNewer(r, 6) && !UpdatePolicy.isNewer(r, 7))
        // Each refused address breaks one rule: plain http, another host, a query string, or a
        // ".." path segment.
        for (url in listOf("http://vendor.example/fieldscan-next/releases/fs-7.apk",
            "https://other.example/fieldscan-next/releases/fs-7.apk",
            "https://vendor.example/fieldscan-next/releases/fs-7.apk?x=1",
            "https://vendor.example/fieldscan-next/releases/../fs-7.apk")) {
            val e = assertThrows(IllegalArgumentException::class.java) { UpdatePolicy.parse(manifest(url)) }
            assertEquals("Update download address is not allowed", e.message)
        }
    }

    @Test fun aDownloadMustMatchItsChecksumAndPublisher() {
        val r = UpdatePolicy.parse(manifest())
        val file = tmp.newFile("fs.apk").apply { writeBytes(apk) }
        val installed = PackageFacts(UpdatePolicy.APP_ID, 6, setOf(cert))
        UpdatePolicy.verifyDownload(file, r, PackageFacts(UpdatePolicy.APP_ID, 7, setOf(cert)), installed)
        val foreign = assertThrows(IllegalArgumentException::class.java) {
            UpdatePolicy.verifyDownload(file, r, PackageFacts(UpdatePolicy.APP_ID, 7, setOf("cd".repeat(32))), installed)
        }
        assertEquals("Publisher signature does not match. Update refused.", foreign.message)
        // Reversing the bytes keeps the size but changes the hash, so only the checksum rule can
        // fail.
        file.writeBytes(apk.reversedArray())
        val changed = assertThrows(IllegalArgumentException::class.java) {
            UpdatePolicy.verifyDownload(file, r, PackageFacts(UpdatePolicy.APP_ID, 7, setOf(cert)), installed)
        }
        assertEquals("Download checksum does not match. Try again.", changed.message)
    }

    @Test fun checksAutomaticallyOnceADayOrWhenTheClockWentBack() {
        val day = UpdatePolicy.DAY_MS
        // With checks on and the last check at day 10, exactly one DAY_MS later is due and one
        // millisecond less is not. A clock reading before the last check (day 9) is due. With
        // checks off, nothing is due even two days on.
        assertTrue(UpdatePolicy.dueForAutomaticCheck(true, 10 * day, 11 * day))
        assertFalse(UpdatePolicy.dueForAutomaticCheck(true, 10 * day, 11 * day - 1))
        assertTrue(UpdatePolicy.dueForAutomaticCheck(true, 10 * day, 9 * day))
        assertFalse(UpdatePolicy.dueForAutomaticCheck(false, 10 * day, 12 * day))
    }
}
