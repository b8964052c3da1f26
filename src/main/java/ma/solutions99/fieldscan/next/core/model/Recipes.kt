package ma.solutions99.fieldscan.next.core.model

import ma.solutions99.fieldscan.next.core.geometry.Quad

/**
 * Validation helpers kept separate from data types.
 */
object Recipes {

    /** True iff all corners are finite, in-bounds (0..1 with slack), and the quad is convex
     *  with a non-degenerate area. */
    fun isValidQuad(q: Quad): Boolean {
        val finite = q.points.all {
            // Corners may sit up to 0.01 outside the unit square; NaN and infinity fail.
            it.x.isFinite() && it.y.isFinite() &&
                it.x >= -0.01 && it.x <= 1.01 && it.y >= -0.01 && it.y <= 1.01
        }
        // With 0..1 coordinates, 0.001 is a thousandth of the page area.
        return finite && q.isConvex() && q.area() >= 0.001
    }

    /** Rotation quarter-turns must be 0..3. */
    fun isValidRotation(r: Int): Boolean = r in 0..3
}
