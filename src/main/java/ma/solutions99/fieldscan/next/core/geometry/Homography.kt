/*
 * Builds a projective transform from four point pairs and maps points through it. fromPoints turns
 * each pair into two linear equations in an 8×9 augmented matrix with the last entry fixed at 1,
 * and solve reduces it by Gauss-Jordan; a near-zero pivot throws IllegalArgumentException.
 */
package ma.solutions99.fieldscan.next.core.geometry

import kotlin.math.abs

/** 3×3 projective transform (row-major [m]), built from 4 point correspondences by DLT. */
class Homography(val m: DoubleArray) {

    fun apply(x: Double, y: Double): Pt {
        // Homogeneous scale; where it is zero, Double division yields infinite or NaN coordinates.
        val d = m[6] * x + m[7] * y + m[8]
        return Pt((m[0] * x + m[1] * y + m[2]) / d, (m[3] * x + m[4] * y + m[5]) / d)
    }

    companion object {
        /** Destination ← source. Solves h given 4 correspondences (fix h33=1, 8×8 system). */
        fun fromPoints(src: List<Pt>, dst: List<Pt>): Homography {
            require(src.size == 4 && dst.size == 4)
            val a = Array(8) { DoubleArray(9) }
            for (i in 0..3) {
                val (sx, sy) = src[i]; val (dx, dy) = dst[i]
                // dx·(h6·sx + h7·sy + 1) = h0·sx + h1·sy + h2, multiplied out with dx as
                // right-hand side.
                a[i * 2] = doubleArrayOf(sx, sy, 1.0, 0.0, 0.0, 0.0, -dx * sx, -dx * sy, dx)
                a[i * 2 + 1] = doubleArrayOf(0.0, 0.0, 0.0, sx, sy, 1.0, -dy * sx, -dy * sy, dy)
            }
            val h = solve(a)
            return Homography(doubleArrayOf(h[0], h[1], h[2], h[3], h[4], h[5], h[6], h[7], 1.0))
        }

        /** Solve an n×n linear system via Gauss-Jordan. [a] is n×(n+1) augmented. */
        private fun solve(a: Array<DoubleArray>): DoubleArray {
            val n = a.size
            for (col in 0 until n) {
                // Partial pivoting: the largest-magnitude entry in this column is swapped into the
                // pivot row.
                val piv = (col until n).maxBy { abs(a[it][col]) }
                val tmp = a[col]; a[col] = a[piv]; a[piv] = tmp
                require(abs(a[col][col]) > 1e-12) { "Degenerate quad" }
                for (r in 0 until n) {
                    if (r == col) continue
                    val f = a[r][col] / a[col][col]
                    if (f != 0.0) for (c in col..n) a[r][c] -= f * a[col][c]
                }
            }
            // Elimination leaves only the diagonal, so each unknown is its right-hand side over
            // its pivot.
            return DoubleArray(n) { a[it][n] / a[it][it] }
        }
    }
}
