package ma.solutions99.fieldscan.next.core.imaging

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad

/**
 * Hough-transform line candidates for the edges of a page photo, and the quads built from
 * pairs of near-horizontal and near-vertical lines.
 */
object LineCandidates {

    /**
     * Normal form x·cos(theta) + y·sin(theta) = rho, with theta in [0, π) and rho able to be
     * negative.
     */
    data class HLine(val theta: Double, val rho: Double, val votes: Int) {
        val dir: Pt get() = Pt(-sin(theta), cos(theta))   // unit direction along the line
        val point: Pt get() = Pt(rho * cos(theta), rho * sin(theta)) // closest point to origin
    }

    private const val THETA_BINS = 180
    private const val RHO_STEP = 2.0
    private val cosT = DoubleArray(THETA_BINS) { cos(it * Math.PI / THETA_BINS) }
    private val sinT = DoubleArray(THETA_BINS) { sin(it * Math.PI / THETA_BINS) }

    fun lines(luma: FloatArray, w: Int, h: Int): List<HLine> {
        val diag = hypot(w.toDouble(), h.toDouble())
        // Rho spans [-diag, diag] in 2 px bins, e.g. 640x480 gives diag 800 and 801 bins.
        val rhoBins = (2 * diag / RHO_STEP).toInt() + 1
        val acc = IntArray(THETA_BINS * rhoBins)
        // image gradients (central differences) → strong-edge pixels vote for their gradient's line
        val gx = FloatArray(w * h); val gy = FloatArray(w * h); val mag = FloatArray(w * h)
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            gx[i] = (luma[i + 1] - luma[i - 1]) / 2f; gy[i] = (luma[i + w] - luma[i - w]) / 2f
            mag[i] = sqrt(gx[i] * gx[i] + gy[i] * gy[i])
        }
        // Starts one pixel further in, so every neighbour read below holds a computed magnitude
        // rather than the zero border.
        for (y in 2 until h - 2) for (x in 2 until w - 2) {
            val i = y * w + x
            if (EDGE_SLOPE > mag[i]) continue                      // weak gradient + non-maximum suppression along the dominant axis
            // Ties with a neighbour are kept, so a flat ridge can vote from more than one pixel.
            if (abs(gx[i]) >= abs(gy[i])) { if (mag[i] < mag[i - 1] || mag[i] < mag[i + 1]) continue }
            else { if (mag[i] < mag[i - w] || mag[i] < mag[i + w]) continue }
            // The gradient angle is folded into [0, π) because opposite gradient signs describe
            // the same line.
            var ang = atan2(gy[i].toDouble(), gx[i].toDouble()); if (ang < 0) ang += Math.PI
            val tb = ((ang / Math.PI) * THETA_BINS).roundToInt()
            for (dt in -ORIENT_TOL_DEG..ORIENT_TOL_DEG) {                       // vote over neighbouring orientations
                // Double modulo keeps t in [0, 180) for negative or overflowing bins, e.g. tb = 3,
                // dt = -12 gives 171. Wrapping theta by π negates rho, and rho is recomputed from
                // the wrapped t.
                val t = ((tb + dt) % THETA_BINS + THETA_BINS) % THETA_BINS
                // Adding diag shifts rho to be non-negative before binning.
                val r = ((x * cosT[t] + y * sinT[t] + diag) / RHO_STEP).toInt()
                if (r in 0 until rhoBins) acc[t * rhoBins + r]++
            }
        }
        // 640x480 needs at least 86 votes.
        val peakThr = (minOf(w, h) * 0.18).toInt()                              // scale-relative peak gate
        val result = mutableListOf<HLine>()
        // Strongest first, so the suppression below keeps the best of several near-duplicate
        // peaks.
        for (idx in acc.indices.filter { acc[it] >= peakThr }.sortedByDescending { acc[it] }) {
            if (result.size >= MAX_LINES) break
            val t = idx / rhoBins; val r = idx % rhoBins
            val theta = t * Math.PI / THETA_BINS
            val rho = r * RHO_STEP - diag
            if (result.any { sameLine(it.theta, it.rho, theta, rho) }) continue
            result.add(HLine(theta, rho, acc[idx]))
        }
        return result
    }

    /** True if (t1, r1) and (t2, r2) describe the same line, also across the theta wrap-around. */
    internal fun sameLine(t1: Double, r1: Double, t2: Double, r2: Double, angTolDeg: Double = 6.0, rhoTol: Double = 12.0): Boolean {
        val ang = Math.toRadians(angTolDeg)
        val d = abs(t1 - t2)
        // The second case matches lines on either side of the wrap, where theta differs by about π
        // and rho flips sign.
        return (d < ang && abs(r1 - r2) < rhoTol) || (abs(d - Math.PI) < ang && abs(r1 + r2) < rhoTol)
    }

    /** Intersection of two lines (null if near-parallel). */
    private fun intersect(a: HLine, b: HLine): Pt? {
        // det equals sin(b.theta - a.theta), which is zero for parallel lines.
        val det = cos(a.theta) * sin(b.theta) - sin(a.theta) * cos(b.theta)
        if (abs(det) < 1e-6) return null
        val x = (a.rho * sin(b.theta) - b.rho * sin(a.theta)) / det
        val y = (b.rho * cos(a.theta) - a.rho * cos(b.theta)) / det
        return Pt(x, y)
    }

    /** Direction of a line in degrees, folded into [0, 180). */
    private fun dirDeg(line: HLine): Double {
        val d = Math.toDegrees(atan2(line.dir.y, line.dir.x)); return if (d < 0) d + 180 else d
    }

    /** Turn line pairs (two near-horizontal + two near-vertical) into convex quads inside the image. */
    fun quads(lines: List<HLine>, w: Int, h: Int): List<Quad> {
        // at most PER_CLASS lines of each orientation class
        val horiz = lines.filter { nearHorizontal(dirDeg(it)) }.take(PER_CLASS)
        val vert = lines.filter { nearVertical(dirDeg(it)) }.take(PER_CLASS)
        val out = mutableListOf<Quad>()
        val margin = maxOf(w, h) * 0.03
        for (hi in horiz.indices) for (hj in hi + 1 until horiz.size)
            for (vi in vert.indices) for (vj in vi + 1 until vert.size) {
                // The classes overlap at 30–60° and 120–150°, so one line can appear in both
                // lists. This check rejects quads that reuse a line.
                if (setOf(horiz[hi], horiz[hj], vert[vi], vert[vj]).size < 4) continue
                val corners = listOf(
                    intersect(horiz[hi], vert[vi]), intersect(horiz[hi], vert[vj]),
                    intersect(horiz[hj], vert[vi]), intersect(horiz[hj], vert[vj]),
                ).filterNotNull()
                if (corners.size < 4) continue
                // Corners may lie up to 3% of the longer side outside the frame, e.g. 120 px for
                // 4000 px.
                if (corners.any { it.x < -margin || it.y < -margin || it.x > w + margin || it.y > h + margin }) continue
                val q = Quad.ordered(corners)
                if (q.isConvex() && !(q.area() < w * h * 0.08)) out.add(q)
            }
        return out
    }

    private fun nearHorizontal(deg: Double) = deg < 60 || deg > 120
    private fun nearVertical(deg: Double) = deg in 30.0..150.0

    private const val EDGE_SLOPE = 3.0    // min gradient magnitude
    private const val ORIENT_TOL_DEG = 12 // votes spread to theta ± this
    private const val MAX_LINES = 20
    private const val PER_CLASS = 8
}
