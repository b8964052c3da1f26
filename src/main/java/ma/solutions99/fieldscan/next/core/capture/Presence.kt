package ma.solutions99.fieldscan.next.core.capture

import ma.solutions99.fieldscan.next.core.imaging.Detection
import ma.solutions99.fieldscan.next.core.imaging.EdgeDetector

/**
 * Detection → display bucket: present at confidence ≥ 0.55, uncertain at confidence ≥ 0.25
 * or detail peak ≥ 0.7, absent otherwise.
 */
enum class Presence {
    PRESENT, UNCERTAIN, ABSENT;

    companion object {
        const val UNCERTAIN_CONF = 0.25
        const val UNCERTAIN_PEAK = 0.7
        /**
         * A detail peak of at least 0.7 lifts a low-confidence detection to UNCERTAIN, never to
         * PRESENT; missing detail counts as 0.
         */
        fun of(d: Detection?): Presence = when {
            d == null -> ABSENT
            d.confidence >= EdgeDetector.MIN_CONFIDENCE -> PRESENT
            d.confidence >= UNCERTAIN_CONF || (d.detail?.peak ?: 0.0) >= UNCERTAIN_PEAK -> UNCERTAIN
            else -> ABSENT
        }
    }
}
