package ma.solutions99.fieldscan.next.ui.capture

import ma.solutions99.fieldscan.next.core.capture.CaptureHint
import ma.solutions99.fieldscan.next.core.geometry.Quad

/**
 * Latest detection result (quad, hint) together with frame timing statistics.
 */
internal data class LiveState(
    val quad: Quad? = null,
    val hint: CaptureHint = CaptureHint.SEARCHING,
    val medianMs: Double = 0.0,
    val frames: Int = 0,
    val aw: Int = 0,
    val ah: Int = 0,
)
