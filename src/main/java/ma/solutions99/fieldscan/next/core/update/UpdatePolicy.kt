package ma.solutions99.fieldscan.next.core.update

import java.io.File
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest

import org.json.JSONObject

/**
 * Update policy: an update is only acceptable when version info, download URL, package identity,
 * versionCode, SHA-256 checksum, file size, and signing certificate digest
 * all agree with the installed app's pins.
 */
object UpdatePolicy {
    const val APP_ID = "ma.solutions99.fieldscan.next"
    const val MANIFEST_URL = "https://vendor.example/fieldscan-next/update.json"
    const val HOST = "vendor.example"
    const val MAX_BYTES: Long = 200L * 1024 * 1024
    const val MAX_MANIFEST_BYTES = 64 * 1024
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    const val DAY_MS: Long = 24L * 60 * 60 * 1000
    private val HEX64 = Regex("[a-f0-9]{64}")
    private val APK_PATH = Regex("/fieldscan-next/releases/[A-Za-z0-9._-]{1,120}\\.apk")

    /**
     * Any URI parse failure, or a null raw path from an opaque URI, turns into false instead of an
     * exception. A port of -1 means the URL names no port.
     */
    fun allowedApkUrl(url: String): Boolean = runCatching {
        val u = URI(url)
        u.scheme == "https" && u.host == HOST && (u.port == -1 || u.port == 443) &&
            u.rawUserInfo == null && u.rawQuery == null && u.rawFragment == null &&
            APK_PATH.matches(u.rawPath) && !u.rawPath.contains("..")
    }.getOrDefault(false)

    /** Validate the manifest JSON. Throws IllegalArgumentException with an English message. */
    fun parse(json: String): UpdateRelease {
        // This counts UTF-16 chars, not bytes. It runs before parsing, so oversized text is never
        // handed to JSONObject.
        require(json.length <= MAX_MANIFEST_BYTES) { "Update information is too large" }
        val o = try {
            JSONObject(json)
        } catch (e: Throwable) {
            throw IllegalArgumentException("Update information is unreadable")
        }
        // A missing schema reads as -1 and is rejected.
        require(o.optInt("schema", -1) == 1 && o.optString("applicationId") == APP_ID) {
            "Update channel does not match FieldScan Next"
        }
        val r = UpdateRelease(
            versionCode = o.optLong("versionCode", -1),
            versionName = o.optString("versionName"),
            apkUrl = o.optString("apkUrl"),
            sha256 = o.optString("sha256").lowercase(),
            bytes = o.optLong("bytes", -1),
            signingCertSha256 = o.optString("signingCertificateSha256").lowercase(),
            notes = o.optString("notes").take(1500),
        )
        // A missing or non-numeric versionCode defaults to -1, so the > 0 check rejects it.
        require(r.versionCode > 0 && Regex("[0-9A-Za-z.+-]{1,40}").matches(r.versionName)) {
            "Invalid update version"
        }
        require(allowedApkUrl(r.apkUrl)) { "Update download address is not allowed" }
        require(HEX64.matches(r.sha256) && HEX64.matches(r.signingCertSha256)) {
            "Invalid update checksum"
        }
        // A missing size defaults to -1 and fails here. The upper bound is 209,715,200 bytes.
        require(r.bytes in 1..MAX_BYTES) { "Invalid update size" }
        return r
    }

    fun isNewer(r: UpdateRelease, installedVersionCode: Long): Boolean =
        r.versionCode > installedVersionCode

    fun sha256(file: File): String = file.inputStream().use { sha256(it) }

    fun sha256(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        // "%02x" gives lowercase hex, which matches the lowercased manifest values it is compared
        // with.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /**
     * The complete audit to run on the downloaded file before it is ever handed to the
     * installer. Throws IllegalArgumentException (English message) at the first failure.
     */
    fun verifyDownload(file: File, r: UpdateRelease, archive: PackageFacts?, installed: PackageFacts) {
        // The cheap length check runs first, so a file of the wrong size is never hashed.
        require(file.length() == r.bytes) { "Download size does not match. Try again." }
        require(sha256(file) == r.sha256) { "Download checksum does not match. Try again." }
        requireNotNull(archive) { "The download is not a valid Android package" }
        require(archive.packageName == APP_ID && archive.packageName == installed.packageName) {
            "This update is not for FieldScan Next"
        }
        // The archive must carry exactly the manifest's versionCode. An equal installed
        // versionCode counts as not newer.
        require(archive.versionCode == r.versionCode && r.versionCode > installed.versionCode) {
            "This update is not newer than the installed version"
        }
        // Same publisher as what is installed, AND the manifest's pinned certificate.
        require(archive.signers.isNotEmpty() && archive.signers == installed.signers &&
            installed.signers.contains(r.signingCertSha256)) {
            "Publisher signature does not match. Update refused."
        }
    }

    // Due once a day, or whenever the clock has moved back past the last check.
    fun dueForAutomaticCheck(enabled: Boolean, lastCheckMs: Long, nowMs: Long): Boolean =
        enabled && (nowMs - lastCheckMs >= DAY_MS || nowMs < lastCheckMs)
}
