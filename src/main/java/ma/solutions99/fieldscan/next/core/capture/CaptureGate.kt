package ma.solutions99.fieldscan.next.core.capture

import ma.solutions99.fieldscan.next.core.geometry.Quad

/**
 * Decides when the camera has settled on a readable page long enough to capture.
 *
 * Conditions (all must hold):
 *   1. quad detected
 *   2. sharpness ≥ [minSharpness] on every frame of the stability window
 *   3. every frame of the stability window lies within [maxCornerDrift] of the current quad
 *   4. no capture has fired within [cooldownMs]
 *
 * The window must span at least [stableMs] and hold at least [minFrames] frames
 * before firing.
 *
 * Re-arm logic:
 *   - Re-arms once the paper has been absent for at least [absentFrames] frames and
 *     [absentMs].
 *   - While not armed, a detected page only proceeds when its fingerprint differs
 *     from the last captured page ([newPageSimilarity] threshold).
 */
class CaptureGate(
    private val stableMs: Long = 600L,
    private val minFrames: Int = 3,
    // Maximum spacing between successive history frames. A gap larger than this
    // means the detector stalled, so the page may have moved while we weren't
    // looking — a stale quad must not count as one continuous stable window.
    private val maxGapMs: Long = 400L,
    // Largest allowed corner distance (normalised frame units) between the current
    // quad and any frame of the stability window.
    private val maxCornerDrift: Double = 0.012,
    private val minSharpness: Double = 30.0,
    private val cooldownMs: Long = 1_500L,
    // Paper must be absent for this long before the gate re-arms for the next page.
    // Prevents hand-jitter frames from instantly re-arming and double-capturing.
    private val absentMs: Long = 800L,
    private val absentFrames: Int = 3,
    // After a capture, a *new* paper only auto-fires once it stops resembling the
    // page we just saved (grayscale fingerprint similarity below this threshold).
    private val newPageSimilarity: Double = 0.6,
    // An auto-capture trigger older than this (relative to nowMs) is dropped.
    private val maxTriggerAgeMs: Long = 250L,
) {
    private val history = ArrayDeque<FrameObservation>()
    // Half of Long.MIN_VALUE so that "time - lastCaptureAt" cannot overflow.
    private var lastCaptureAt = Long.MIN_VALUE / 2
    private var inFlight = false

    // Absence tracking — gates re-arming after a capture.
    private var absentSince: Long = Long.MIN_VALUE
    private var absentCount: Int = 0
    private var armed: Boolean = true // true on the very first frame; reset after each capture

    // What was captured — used to decide whether the new paper is a new page.
    private var lastCaptureQuad: Quad? = null
    private var lastCaptureFingerprint: FloatArray? = null

    private val lock = Any()

    // Most recent observe() result, set by observe() and consumed by beginAutoCapture().
    // Guarded by [lock].
    private var lastDecision: CaptureHint = CaptureHint.SEARCHING
    // Detector-clock timestamp of the frame that produced lastDecision. Lets
    // beginAutoCapture verify the trigger matches the current frame.
    private var lastDecisionAt: Long = Long.MIN_VALUE / 2
    // Quad (NORMALISED coords) from that same frame. Stored here so it is atomic with
    // lastDecision: beginAutoCapture reads both in one critical section and can never
    // get a trigger from one frame paired with the quad of another.
    private var lastDecisionQuad: Quad? = null
    private var lastDecisionFingerprint: FloatArray? = null

    var captures: Int = 0
        private set

    /**
     * lastCaptureAt and captures survive a reset, so cooldown still applies. Resetting
     * lastDecision stops a pending trigger from being claimed afterwards.
     */
    fun reset() = synchronized(lock) {
        history.clear()
        inFlight = false
        armed = true
        lastCaptureQuad = null
        lastCaptureFingerprint = null
        absentCount = 0
        lastDecision = CaptureHint.SEARCHING
    }

    /**
     * Feed a frame. Returns the current [CaptureHint] for UI feedback.
     *
     * The hint may be [CaptureHint.CAPTURE] when all gates pass — call [beginAutoCapture]
     * with this frame's timestamp to claim it.
     *
     * Stores THIS frame's quad (normalised) alongside the decision, atomically under
     * [lock], so [beginAutoCapture] can pick up the correct auto-capture quad.
     */
    fun observe(f: FrameObservation): CaptureHint = synchronized(lock) {
        val h = decide(f)
        // Record the decision paired with the quad it was made for. The stamp is the
        // detector clock (f.timeMs), NOT wall-clock, so beginAutoCapture can verify a
        // trigger belongs to the current frame by timestamp alone.
        lastDecision = h
        lastDecisionAt = f.timeMs
        lastDecisionQuad = f.quad
        // Fingerprint is included so a capture can seed the page-change guard for the
        // NEXT page the moment it fires.
        lastDecisionFingerprint = f.fingerprint
        h
    }

    /** Pure decision — must be called inside `synchronized(lock)`. */
    private fun decide(f: FrameObservation): CaptureHint {
        if (inFlight) return CaptureHint.CAPTURING

        // ── Track absence to gate re-arming after a capture ──
        if (!f.present) {
            // With defaults, absent frames at 0, 300 and 600 reach the count of 3 but span only
            // 600 ms. A further absent frame at 800 or later is needed to re-arm.
            if (absentCount == 0) absentSince = f.timeMs
            absentCount++
            // Re-arm only once the paper has been out of frame for a sustained period.
            if (!armed && absentCount >= absentFrames && (f.timeMs - absentSince) >= absentMs) {
                armed = true
            }
        } else {
            // Any present frame restarts the count, so absence must be consecutive. A present
            // paper with no quad still resets it.
            absentCount = 0
        }

        val quad = f.quad
        if (quad == null) {
            history.clear()
            // While armed, an absent paper means we're waiting for a fresh sheet.
            // After a capture (armed=false) it just means the grader is moving the page.
            return if (armed) CaptureHint.SEARCHING else CaptureHint.MOVE_TO_NEXT_PAGE
        }

        // ── Page-change guard ──
        // When not armed, the paper must look materially different from the page we
        // captured. Without both fingerprints the pages can't be compared, so the gate
        // waits for the paper to be removed instead.
        if (!armed) {
            val cf = lastCaptureFingerprint
            val ff = f.fingerprint
            val fingerprintsDiffer = when {
                // A missing fingerprint counts as "same page", so only sustained absence can
                // re-arm.
                cf == null || ff == null -> false
                else -> PageFingerprint.similarity(cf, ff) < newPageSimilarity
            }
            if (!fingerprintsDiffer) {
                // Too similar to last capture — guard against hand-jitter re-fires.
                history.clear()
                return CaptureHint.MOVE_TO_NEXT_PAGE
            }
            // Fingerprint is dissimilar: new page confirmed, stabilisation can begin.
        }

        // A gap wider than maxGapMs since the previous frame breaks the stable window.
        if (history.isNotEmpty() && f.timeMs - history.last().timeMs > maxGapMs) {
            // Frames at 0 then 450 with maxGapMs 400 restart the window at 450.
            history.clear()
        }

        // Safety net for replayed/duplicate delivery: without it a duplicated frame
        // (zero span) defeats the stability window.
        if (history.isNotEmpty() && f.timeMs <= history.last().timeMs) {
            // Returns before addLast, so the repeated frame is never stored.
            return CaptureHint.HOLD_STEADY
        }
        history.addLast(f)

        // Trim samples older than the stable-window horizon.
        while (history.size > MAX_HISTORY ||
            (history.size > 1 && f.timeMs - history.first().timeMs > stableMs + maxGapMs)
        ) {
            // Keeps at most MAX_HISTORY frames spanning about stableMs + maxGapMs (1000 ms by
            // default).
            history.removeFirst()
        }

        // Drop everything up to and including the most recent frame whose quad drifted
        // too far from the current one.
        val lastDrifted = history.indexOfLast { maxDrift(quad, it.quad!!) > maxCornerDrift }
        repeat(lastDrifted + 1) { history.removeFirst() }

        // Checked after history is updated so the stable window keeps building during cooldown.
        // The initial lastCaptureAt of Long.MIN_VALUE / 2 lets the first window pass.
        if (f.timeMs - lastCaptureAt < cooldownMs) return CaptureHint.HOLD_STEADY

        // Stability gate over the last stableMs of history (with minFrames of density).
        val spanMs = f.timeMs - history.first().timeMs
        // With defaults, at least 3 frames spanning 600 ms are needed, e.g. frames at 0, 300 and
        // 600.
        if (history.size < minFrames || spanMs < stableMs) return CaptureHint.HOLD_STEADY

        // A single blurry frame in the window blocks capture.
        val worstSharpness = history.minOf { it.sharpness }
        if (worstSharpness < minSharpness) return CaptureHint.TOO_BLURRY

        return CaptureHint.CAPTURE
    }

    /**
     * Atomically claim the next auto-capture slot if [observe] signalled CAPTURE for the
     * frame stamped [frameTimeMs]. Returns the NORMALISED quad to crop with, or null if
     * there is no pending trigger for that frame or a capture already in flight.
     *
     * Because [observe]'s hint and quad are recorded together under the same [lock], and
     * the trigger is bound to [frameTimeMs], the returned quad is always the quad of the
     * frame that triggered.
     *
     * A trigger older than [maxTriggerAgeMs] relative to [nowMs] is dropped (returns null):
     * cropping that stale quad against a newer frame would target the wrong bounds.
     */
    fun beginAutoCapture(frameTimeMs: Long, nowMs: Long): Quad? = synchronized(lock) {
        if (inFlight) return@synchronized null
        // A later observe overwrites lastDecisionAt, so only the newest frame's trigger can be
        // claimed.
        if (lastDecision != CaptureHint.CAPTURE || lastDecisionAt != frameTimeMs) return@synchronized null
        // Drop a trigger that processing was too slow to act on (quad no longer fresh).
        if (nowMs - frameTimeMs > maxTriggerAgeMs) return@synchronized null
        // Sets inFlight, so further claims return null until endCapture.
        beginCapture(lastDecisionQuad, nowMs, lastDecisionFingerprint)
        lastDecisionQuad
    }

    /**
     * Manually begin a capture. Unconditional — ignores stability/cooldown gates.
     * Returns false only when a capture is already in flight.
     *
     * When both [quad] and the last observed quad are present, the last observed
     * fingerprint seeds the page-change guard for the next page; otherwise none is kept.
     */
    fun beginManualCapture(quad: Quad?, nowMs: Long): Boolean = synchronized(lock) {
        if (inFlight) return@synchronized false
        // The fingerprint is kept only when both quads exist; otherwise the page-change guard
        // waits for paper removal.
        beginCapture(quad, nowMs, if (quad != null && lastDecisionQuad != null) lastDecisionFingerprint else null)
        true
    }

    private fun beginCapture(quad: Quad?, nowMs: Long, fingerprint: FloatArray?) {
        inFlight = true
        lastCaptureAt = nowMs
        lastCaptureQuad = quad
        lastCaptureFingerprint = fingerprint
        absentCount = 0
        // A capture with a quad disarms the gate until the paper is removed or a different page
        // appears.
        armed = quad == null // re-arm immediately only for quad-less captures
        history.clear()
        captures++
    }

    /**
     * Must follow every successful begin call; until then decide returns CAPTURING for every
     * frame.
     */
    fun endCapture() = synchronized(lock) { inFlight = false }

    companion object {
        const val MAX_HISTORY = 128

        /** Largest distance between corresponding corners of [a] and [b]. */
        fun maxDrift(a: Quad, b: Quad): Double =
            a.points.zip(b.points).maxOf { (p, q) -> p.dist(q) }
    }
}
