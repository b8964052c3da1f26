package ma.solutions99.fieldscan.next.core.capture

import kotlin.collections.ArrayDeque

import ma.solutions99.fieldscan.next.core.geometry.Quad

/**
 * Debounce for the LIVE camera outline.
 *
 * A quad is published only when at least [agree] of the last [window] results lie
 * within [maxDrift] of it, so a single glitching frame is never drawn. Otherwise the
 * last published quad is held for up to [holdMs].
 */
class OutlineStabilizer(
    private val window: Int = 4,
    private val agree: Int = 3,
    // Max normalised corner distance for two results to count as the same outline.
    private val maxDrift: Double = 0.02,
    // Keep the last good outline this long if no agreement is reached.
    private val holdMs: Long = 400,
) {
    private val recent = ArrayDeque<Quad?>()
    private var held: Quad? = null
    private var heldAt: Long = 0

    /** Feed one analyser result and get the quad to draw (or null). [nowMs] is for tests/hold. */
    @Synchronized
    fun push(q: Quad?, nowMs: Long = System.currentTimeMillis()): Quad? {
        recent.addLast(q)
        while (recent.size > window) recent.removeFirst()

        val agreed = if (q != null) {
            // q was just added and matches itself, so with defaults two other results among the
            // last four must agree.
            val support = recent.count { it != null && CaptureGate.maxDrift(it, q) <= maxDrift }
            if (support >= agree) q else null
        } else {
            null
        }
        if (agreed != null) { held = agreed; heldAt = nowMs; return agreed }
        // No agreement (cold start, or detection just flickered): hold the last good
        // quad briefly so the live outline doesn't strobe, but don't paint fresh noise.
        val last = held
        // holdMs of 0 disables holding. Held at 1000 with holdMs 400, the quad is returned until
        // 1400.
        return if (last != null && holdMs > 0 && nowMs - heldAt <= holdMs) last else null
    }

    /**
     * heldAt is left as is; with held null it is never read.
     */
    @Synchronized fun reset() { recent.clear(); held = null }
}
