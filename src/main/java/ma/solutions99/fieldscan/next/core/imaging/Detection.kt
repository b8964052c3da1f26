package ma.solutions99.fieldscan.next.core.imaging

import ma.solutions99.fieldscan.next.core.geometry.Quad

/** A detected page: [quad] in normalized (0..1) corners, its [confidence] and diagnostics. */
data class Detection(
    val quad: Quad,
    val confidence: Double,
    val detail: Detail?,
)
