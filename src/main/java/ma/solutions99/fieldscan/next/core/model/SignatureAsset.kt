package ma.solutions99.fieldscan.next.core.model

/** A reusable signature: a captured ink with its id and creation time. */
data class SignatureAsset(
    val id: String,
    val ink: Ink,
    val createdAt: Long,
)
