package ma.solutions99.fieldscan.next.core.imaging

import kotlin.math.abs
import ma.solutions99.fieldscan.next.core.geometry.Homography
import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad

/**
 * A page's curved sides, in the unit square of its quad: each offset moves the middle of one side
 * (top, right, bottom, left) and the side bends through it as a parabola; the corners stay put.
 */
data class EdgeCurves(val top: Pt, val right: Pt, val bottom: Pt, val left: Pt) {

    val offsets: List<Pt> get() = listOf(top, right, bottom, left)

    /** No side moves (within the 4 decimals of [ma.solutions99.fieldscan.next.core.model.Page.recipeKey]). */
    val isStraight: Boolean get() = offsets.all { abs(it.x) < 1e-4 && abs(it.y) < 1e-4 }

    companion object {
        /** Largest move of a side's middle, in unit-square units, so opposite sides never meet. */
        const val MAX_OFFSET = 0.25

        val STRAIGHT = EdgeCurves(Pt(0.0, 0.0), Pt(0.0, 0.0), Pt(0.0, 0.0), Pt(0.0, 0.0))

        /** Finite, bounded offsets whose side middles stay inside the frame once mapped through [quad]. */
        fun validFor(quad: Quad, curves: EdgeCurves): Boolean {
            if (!curves.offsets.all { it.x.isFinite() && it.y.isFinite() && abs(it.x) <= MAX_OFFSET && abs(it.y) <= MAX_OFFSET }) return false
            val h = runCatching { unitToSource(quad) }.getOrNull() ?: return false
            return listOf(Pt(0.5, 0.0), Pt(1.0, 0.5), Pt(0.5, 1.0), Pt(0.0, 0.5)).zip(curves.offsets).all { (m, o) ->
                val p = h.apply(m.x + o.x, m.y + o.y)
                p.x in -1e-3..1.001 && p.y in -1e-3..1.001
            }
        }

        /** Unit square → [quad] (corners in the quad's own space), as PageFingerprint builds it. */
        fun unitToSource(quad: Quad): Homography =
            Homography.fromPoints(listOf(Pt(0.0, 0.0), Pt(1.0, 0.0), Pt(1.0, 1.0), Pt(0.0, 1.0)), quad.points)

        /** Coons patch point at ([u], [v]) in the unit square bounded by the four curved sides. */
        fun coons(curves: EdgeCurves, u: Double, v: Double): Pt {
            // The ruled and bilinear terms cancel on the straight parts, leaving each side's bend
            // blended towards the opposite side.
            val bu = 4 * u * (1 - u)
            val bv = 4 * v * (1 - v)
            val (t, r, b, l) = curves.offsets
            return Pt(
                u + (1 - v) * bu * t.x + v * bu * b.x + (1 - u) * bv * l.x + u * bv * r.x,
                v + (1 - v) * bu * t.y + v * bu * b.y + (1 - u) * bv * l.y + u * bv * r.y,
            )
        }
    }
}
