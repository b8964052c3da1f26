package ma.solutions99.fieldscan.next.core.capture

import kotlin.math.hypot
import kotlin.math.min
import ma.solutions99.fieldscan.next.core.geometry.Quad

/**
 * Whether a page covers enough of the intended capture: the page's short
 * side, measured on the analysis frame and scaled to the still capture, is
 * compared in pixels against [TARGET_PX].
 */
object PageCoverage {
  /** Short-side pixel count the page should reach in the still capture. */
  const val TARGET_PX = 1800

  /** Fraction of the capture's short side accepted instead of [TARGET_PX]
   *  when the capture itself is too small to reach it. */
  const val MIN_FRACTION = 0.55

  /**
   * Predicted short-side pixels of the page [q] (normalized corners) in a
   * still whose short side is [stillShort], measured on an [aw]×[ah]
   * analysis frame: the smaller of the two averaged opposite side lengths.
   */
  fun shortSidePx(q: Quad, aw: Int, ah: Int, stillShort: Int): Double {
    if (aw <= 0 || ah <= 0) return 0.0
    val pts = q.points.map { (it.x * aw) to (it.y * ah) }
    val widthAvg = (side(pts, 0, 1) + side(pts, 3, 2)) / 2
    val heightAvg = (side(pts, 1, 2) + side(pts, 0, 3)) / 2
    // Scales from analysis pixels to still pixels by the short sides. For example, a 300 px short
    // side on a 480-short frame with a 3000-short still predicts 1875.
    return min(widthAvg, heightAvg) * stillShort / minOf(aw, ah)
  }

  private fun side(pts: List<Pair<Double, Double>>, i: Int, j: Int): Double {
    val dx = pts[i].first - pts[j].first
    val dy = pts[i].second - pts[j].second
    return hypot(dx, dy)
  }

  /** Enough for the target — [MIN_FRACTION] relaxes the bar only when the
   *  capture is too small to reach [TARGET_PX]. */
  fun enough(q: Quad, aw: Int, ah: Int, stillShort: Int): Boolean {
    if (stillShort <= 0) return true // unknown capture size never blocks
    val px = shortSidePx(q, aw, ah, stillShort)
    // For a 3000 px still the bar is 1800. For a 1500 px still, 1500 × 0.55 = 825 applies.
    return px >= if (stillShort >= TARGET_PX) TARGET_PX.toDouble() else stillShort * MIN_FRACTION
  }
}
