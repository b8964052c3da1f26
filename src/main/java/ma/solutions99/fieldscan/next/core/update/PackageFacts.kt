package ma.solutions99.fieldscan.next.core.update

/** A package's identity facts, as pure data. */
data class PackageFacts(
    val packageName: String,
    val versionCode: Long,
    val signers: Set<String>,
)
