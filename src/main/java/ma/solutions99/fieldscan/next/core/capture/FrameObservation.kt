package ma.solutions99.fieldscan.next.core.capture

import ma.solutions99.fieldscan.next.core.geometry.Quad

/**
 * One observation fed to [CaptureGate.observe].
 *
 * @param timeMs Detector-clock timestamp of the frame that produced this quad,
 *   NOT wall-clock. Should be increasing across the frames you feed in; a frame not
 *   newer than the previous one only yields HOLD_STEADY. [CaptureGate.beginAutoCapture]
 *   binds the trigger to the exact frame it came from by comparing this timestamp.
 * @param quad Normalised coordinates, or null if no quad was found.
 * @param sharpness Higher = sharper (e.g. variance-of-Laplacian).
 *
 * @param present Whether ANY paper is in frame, independent of whether the detector
 *   found a readable page. Defaults to `quad != null` for the common case.
 *
 * @param fingerprint Downsampled grayscale thumbnail of the frame (see
 *   [ma.solutions99.fieldscan.next.core.capture.PageFingerprint]). Used to decide
 *   whether a newly detected paper is a *different* page than the last captured one.
 *   Pass null when no frame data is available — the gate then waits for the paper to
 *   be removed before capturing again.
 */
data class FrameObservation(
    val quad: Quad?,
    val sharpness: Double,
    val timeMs: Long,
    val present: Boolean = (quad != null),
    val fingerprint: FloatArray? = null,
)
