package ma.solutions99.fieldscan.next.core.capture

import kotlin.math.abs
import ma.solutions99.fieldscan.next.core.geometry.Quad

/** Decides which page quad may feed the background auto-metering: a quad
 *  that has held still (within [DRIFT]) for [STABLE_MS], at least
 *  [USER_HOLD_MS] after the last user tap. Each page is metered once; losing
 *  the page starts over. */
class MeteringPolicy {
  private var lastQuad: Quad? = null
  private var stableSince = -1L
  /**
   * Half of Long.MIN_VALUE, so now - userTapAt cannot overflow before any tap, and the hold check
   * passes at once.
   */
  private var userTapAt = Long.MIN_VALUE / 2
  private var meteredThisPage = false

  /** The user metered by tapping at [now]; the current page counts as metered. */
  fun onUserTap(now: Long) {
    userTapAt = now
    meteredThisPage = true
  }

  /** The quad to meter this instant, or null. */
  fun observe(quad: Quad?, now: Long): Quad? {
    if (quad == null) {
      stableSince = -1L
      lastQuad = null
      meteredThisPage = false
      return null
    }
    val last = lastQuad
    // Drift is measured against the previous frame's quad, not the first one, so creep below DRIFT
    // on every frame keeps the timer running.
    if (last == null || drift(last, quad) > DRIFT) stableSince = now
    lastQuad = quad
    if (!meteredThisPage &&
      now - userTapAt >= USER_HOLD_MS &&
      now - stableSince >= STABLE_MS
    ) {
      meteredThisPage = true
      return quad
    }
    return null
  }

  private fun drift(a: Quad, b: Quad): Double = a.points.indices.maxOf { i ->
    maxOf(abs(a.points[i].x - b.points[i].x), abs(a.points[i].y - b.points[i].y))
  }

  companion object {
    const val STABLE_MS = 300L
    const val DRIFT = 0.03 // normalized corner coords
    const val USER_HOLD_MS = 5000L
  }
}
