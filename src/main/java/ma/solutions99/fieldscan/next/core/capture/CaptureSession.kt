package ma.solutions99.fieldscan.next.core.capture

import java.util.concurrent.atomic.AtomicReference

/**
 * Thread-safe state machine for an active capture session.
 *
 * Analysis is paused while a page is under review, and shooting is single-slot so
 * two saves cannot run at the same time.
 */
class CaptureSession {
    enum class Phase {
        /** Camera can shoot and analysis is active. */
        IDLE,

        /** A shot was accepted and is being saved. */
        SAVING,

        /** A shot is shown for review and analysis is paused. */
        REVIEW
    }

    /**
     * Phase moves by compareAndSet so racing callers get exactly one winner. reviewPage changes
     * only under the object monitor.
     */
    private val phase = AtomicReference(Phase.IDLE)

    private var reviewPage: String? = null

    val current: Phase
        get() = phase.get()

    val canShoot: Boolean
        get() = phase.get() == Phase.IDLE

    val analysisPaused: Boolean
        get() = phase.get() == Phase.REVIEW

    @get:Synchronized
    val reviewPageId: String?
        get() = reviewPage

    /** Claims the single capture slot; false if it is already taken. */
    fun beginShot(): Boolean = phase.compareAndSet(Phase.IDLE, Phase.SAVING)

    /**
     * Ignored unless SAVING, so a late result after failed or restoreReview changes nothing.
     */
    @Synchronized
    fun saved(pageId: String) {
        if (phase.compareAndSet(Phase.SAVING, Phase.REVIEW)) {
            reviewPage = pageId
        }
    }

    @Synchronized
    fun failed() {
        if (phase.compareAndSet(Phase.SAVING, Phase.IDLE)) {
            reviewPage = null
        }
    }

    @Synchronized
    fun closeReview() {
        if (phase.compareAndSet(Phase.REVIEW, Phase.IDLE)) {
            reviewPage = null
        }
    }

    @Synchronized
    fun restoreReview(pageId: String) {
        // Forces REVIEW from any phase, including SAVING, without a compare step.
        phase.set(Phase.REVIEW)
        reviewPage = pageId
    }
}
