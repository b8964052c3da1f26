/*
 * States CaptureGate.observe reports for live-capture feedback; CAPTURE is claimed through
 * beginAutoCapture.
 */
package ma.solutions99.fieldscan.next.core.capture

enum class CaptureHint {
    SEARCHING,
    HOLD_STEADY,
    TOO_BLURRY,
    CAPTURE,
    CAPTURING,
    MOVE_TO_NEXT_PAGE,
}
