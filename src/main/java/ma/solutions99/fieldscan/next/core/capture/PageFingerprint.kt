package ma.solutions99.fieldscan.next.core.capture

import ma.solutions99.fieldscan.next.core.geometry.Homography
import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.imaging.Raster

/**
 * Page fingerprints for duplicate detection.
 *
 * The rectified interior of the page quad is average-pooled to an N×N plane, normalized to
 * zero mean and unit variance against the page's own brightness distribution, and two planes
 * are compared by the best correlation over the four quarter-turns.
 */
object PageFingerprint {
    /** Plane side length. */
    const val N = 24
    private const val CELL_SAMPLES = 3
    private const val INSET = 0.06

    /**
     * Fingerprint of the interior in [q] (normalized corners), or null when degenerate
     * (degenerate quad, quad mostly outside the frame, low texture variance).
     * 24×24 = 576 floats, zero-mean / unit-variance.
     */
    fun of(img: Raster, q: Quad): FloatArray? {
        val w = img.width
        val h = img.height

        // Corners go from normalized to pixel coordinates. Unit-square corners map to q.points in
        // order, so that order sets the plane's orientation.
        val directPts = q.points.map { Pt(it.x * w, it.y * h) }
        // fromPoints throws on a degenerate quad; runCatching turns that into a null fingerprint.
        val h2i = runCatching {
            Homography.fromPoints(
                listOf(Pt(0.0, 0.0), Pt(1.0, 0.0), Pt(1.0, 1.0), Pt(0.0, 1.0)),
                directPts,
            )
        }.getOrNull() ?: return null

        // Sample the unit square through the homography with an INSET margin on each side,
        // CELL_SAMPLES×CELL_SAMPLES average pool per cell; samples outside the frame are dropped.
        val n = N
        val lo = INSET
        // Per-cell step in unit-square space: (1 - 0.12) / 24 ≈ 0.0367.
        val span = (1 - 2 * lo) / n
        val pooled = FloatArray(n * n)
        for (gy in 0 until n) for (gx in 0 until n) {
            var sum = 0.0
            var cnt = 0
            for (sy in 0 until CELL_SAMPLES) for (sx in 0 until CELL_SAMPLES) {
                // Samples sit at sub-cell centres, offsets 1/6, 1/2 and 5/6 of span, with no
                // interpolation between pixels.
                val px = lo + (gx + (sx + 0.5) / CELL_SAMPLES) * span
                val py = lo + (gy + (sy + 0.5) / CELL_SAMPLES) * span
                val p = h2i.apply(px, py)
                val x = p.x.toInt(); val y = p.y.toInt()
                if (x !in 0 until w || y !in 0 until h) continue
                sum += Raster.lumaOf(img[x, y])
                cnt++
            }
            // NaN marks a cell with no in-frame sample, so it stays out of the mean and deviation
            // below.
            pooled[gy * n + gx] = if (cnt > 0) (sum / cnt).toFloat() else Float.NaN
        }
        // cells with no in-frame sample end up at the mean (0 after normalization);
        // a mostly-lost plane is rejected
        val finite = pooled.filter { it.isFinite() }
        // 80% of 576 cells is 460.8, so at least 461 cells must have a sample.
        if (finite.size < n * n * 0.8) return null
        val mean = finite.average()
        val sd = kotlin.math.sqrt(finite.sumOf { (it - mean) * (it - mean) } / finite.size)
        // The threshold is in the same units as Raster.lumaOf.
        if (sd < 4.0) return null // near-flat crop: no texture to compare
        // normalize against the page's own brightness distribution
        return FloatArray(n * n) { i -> if (pooled[i].isFinite()) ((pooled[i] - mean) / sd).toFloat() else 0f }
    }

    /** Best correlation (zero-mean, unit-variance planes) over the four quarter-turns. */
    fun similarity(a: FloatArray, b: FloatArray): Double {
        // Only b is turned, so the same page captured at any quarter-turn still matches.
        var best = ncc(a, rotate(b, 0))
        for (q in 1..3) {
            best = maxOf(best, ncc(a, rotate(b, q)))
        }
        return best
    }

    private fun ncc(a: FloatArray, b: FloatArray): Double {
        var s = 0.0
        for (i in a.indices) s += a[i] * b[i]
        // For zero-mean, unit-variance planes this mean product is their correlation; identical
        // planes give 1.0.
        return s / a.size
    }

    /** Rotate an `N`×`N` row-major plane by 90·q° clockwise. */
    private fun rotate(v: FloatArray, q: Int): FloatArray {
        // Returns the same array, not a copy.
        if (q == 0) return v
        val n = N
        val r = FloatArray(n * n)
        for (y in 0 until n) for (x in 0 until n) {
            val (sx, sy) = when (q) {
                1 -> (n - 1 - y) to x
                2 -> (n - 1 - x) to (n - 1 - y)
                else -> y to (n - 1 - x)
            }
            r[sy * n + sx] = v[y * n + x]
        }
        return r
    }
}
