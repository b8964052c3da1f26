package ma.solutions99.fieldscan.next.core.update

/** A release described by the update manifest. */
data class UpdateRelease(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val bytes: Long,
    val signingCertSha256: String,
    val notes: String,
)
