package ma.solutions99.fieldscan.next.core.geometry

import kotlin.math.abs
import kotlin.math.atan2

/**
 * A document quad with a fixed corner order: top-left, top-right, bottom-right, bottom-left.
 * Coordinates are normalized (0..1).
 */
data class Quad(val tl: Pt, val tr: Pt, val br: Pt, val bl: Pt) {

    val points: List<Pt> get() = listOf(tl, tr, br, bl)

    fun map(f: (Pt) -> Pt): Quad = Quad(f(tl), f(tr), f(br), f(bl))

    /**
     * Any index other than 0, 1 or 2 replaces bl, including negative ones.
     */
    fun with(index: Int, p: Pt): Quad = when (index) {
        0 -> copy(tl = p)
        1 -> copy(tr = p)
        2 -> copy(br = p)
        else -> copy(bl = p)
    }

    /** Surveyor's area (shoelace) on normalized coordinates. */
    fun area(): Double {
        var sum = 0.0
        for (i in points.indices) {
            val a = points[i]
            val b = points[(i + 1) % points.size]
            sum += a.x * b.y - b.x * a.y
        }
        // abs makes the result independent of winding direction. FULL gives 1.0.
        return Math.abs(sum) / 2.0
    }

    /** Convex and non-self-intersecting (all four cross products share a sign). */
    fun isConvex(): Boolean {
        var sign = 0
        val n = points.size
        for (i in 0 until n) {
            val o = points[i]; val a = points[(i + 1) % 4]; val b = points[(i + 2) % 4]
            val cross = (a.x - o.x) * (b.y - a.y) - (a.y - o.y) * (b.x - a.x)
            // A near-zero cross product means collinear or repeated corners, which is reported as
            // not convex.
            if (abs(cross) < 1e-12) return false
            val s = if (cross > 0) 1 else -1
            // The first corner fixes the turn direction. Any opposite turn means a reflex corner
            // or a bow-tie.
            if (sign == 0) sign = s else if (s != sign) return false
        }
        return true
    }

    companion object {
        val FULL = Quad(Pt(0.0, 0.0), Pt(1.0, 0.0), Pt(1.0, 1.0), Pt(0.0, 1.0))

        /** A centred quad inset from the full frame. */
        fun inset(f: Double) = Quad(Pt(f, f), Pt(1 - f, f), Pt(1 - f, 1 - f), Pt(f, 1 - f))

        /** Order four arbitrary points into TL,TR,BR,BL by angle then anchor on x+y. */
        fun ordered(pts: List<Pt>): Quad {
            // Any other count throws IllegalArgumentException.
            require(pts.size == 4)
            val cx = pts.sumOf { it.x } / 4
            val cy = pts.sumOf { it.y } / 4
            // With y pointing down, ascending atan2 runs clockwise on screen: TL about -135°, TR
            // -37°, BR 53°, BL 135°.
            val byAngle = pts.sortedBy { atan2(it.y - cy, it.x - cx) }
            // Start at the point with the smallest x+y, the top-left when y grows downward. For
            // (0.1,0.1), (0.9,0.2), (0.8,0.9), (0.2,0.8), the sums are 0.2, 1.1, 1.7 and 1.0, so
            // (0.1,0.1) comes first.
            val start = byAngle.indices.minBy { byAngle[it].x + byAngle[it].y }
            val seq = (0 until 4).map { byAngle[(start + it) % 4] }
            return Quad(seq[0], seq[1], seq[2], seq[3])
        }
    }
}
