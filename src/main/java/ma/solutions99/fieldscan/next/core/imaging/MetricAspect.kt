package ma.solutions99.fieldscan.next.core.imaging

import kotlin.math.abs
import kotlin.math.sqrt

import ma.solutions99.fieldscan.next.core.geometry.Quad

/**
 * Estimates the metric aspect ratio (width / height) of a rectangular document from the four
 * corners of its quad in the photo, falling back to the ratio of the quad's edge lengths.
 */
object MetricAspect {
    /** Diagonal of the 35 mm film frame (36 mm x 24 mm). */
    private const val SENSOR_DIAG_MM = 43.27
    // 35 mm-equivalent focal length assumed when neither self-calibration nor intrinsics apply.
    const val ASSUMED_35MM = 26.0

    data class Estimate(val aspect: Double, val focalPx: Double?, val method: String)

    /** Focal length in pixels from a 35 mm-equivalent focal length:
     *  f_px = f_35 · sqrt(W² + H²) / 43.27. */
    fun focalPxFrom35mm(f35: Double, imgW: Int, imgH: Int): Double {
        val wd = imgW.toDouble(); val hd = imgH.toDouble()
        return f35 / SENSOR_DIAG_MM * sqrt(wd * wd + hd * hd)
    }

    fun estimate(q: Quad, imgW: Int, imgH: Int, focalPx: Double? = null): Estimate {
        // Corner coordinates about the principal point (image centre), homogeneous with z = 1.
        val wd = imgW.toDouble(); val hd = imgH.toDouble()
        val cx = wd / 2.0; val cy = hd / 2.0
        // Indices 0 and 2 are treated as opposite corners.
        fun ph(i: Int) = doubleArrayOf(q.points[i].x - cx, q.points[i].y - cy, 1.0)
        val aA = ph(0); val aB = ph(1); val aC = ph(2); val aD = ph(3)
        // Relative depths of corners 1 and 3 (corner 0 at depth 1) from the parallelogram
        // condition X0 + X2 = X1 + X3.
        val kB = dot(cross(aA, aC), aD) / dot(cross(aB, aC), aD)
        val kD = dot(cross(aA, aC), aB) / dot(cross(aD, aC), aB)
        // The two document sides meeting at corner 0.
        val v = DoubleArray(3) { aB[it] * kB - aA[it] }
        val w = DoubleArray(3) { aD[it] * kD - aA[it] }
        // Built first so every rejection path can return it.
        val edge = Estimate(edgeRatio(q), null, "edges")
        if (!kB.isFinite() || !kD.isFinite()) return edge
        val diag = sqrt(wd * wd + hd * hd)

        // Self-calibration: orthogonal sides give (v·w)_xy / f² + v_z·w_z = 0.
        val vzwz = v[2] * w[2]
        var selfF = Double.NaN
        if (abs(vzwz) > 1e-9) {
            // A non-positive fSq has no real focal length.
            val fSq = -(v[0] * w[0] + v[1] * w[1]) / vzwz
            if (fSq > 0) selfF = sqrt(fSq)
        }
        // Precedence runs self-calibrated, then caller focal length, then assumed 26 mm (only when
        // the caller gave none). An implausible caller value falls through to affine or edges.
        val (f, method) = when {
            plausible(diag, selfF) -> selfF to "self-calibrated"
            focalPx != null && plausible(diag, focalPx) -> focalPx to "intrinsics"
            focalPx == null && (abs(v[2]) > 1e-6 || abs(w[2]) > 1e-6) ->
                focalPxFrom35mm(ASSUMED_35MM, imgW, imgH) to "assumed-26mm"
            else -> {
                // No depth change along either side: the view is affine, the image ratio holds.
                if (abs(v[2]) < 1e-6 && abs(w[2]) < 1e-6)
                    return Estimate(sqrt((v[0] * v[0] + v[1] * v[1]) / (w[0] * w[0] + w[1] * w[1])), null, "affine")
                return edge
            }
        }
        val fSq = f * f
        // Back-projected sides are (x/f, y/f, z) up to scale. Aspect is |v| / |w|.
        val ar = sqrt(((v[0] * v[0] + v[1] * v[1]) / fSq + v[2] * v[2]) /
                      ((w[0] * w[0] + w[1] * w[1]) / fSq + w[2] * w[2]))
        return if (ar.isFinite() && 0.1 <= ar && ar <= 10.0) Estimate(ar, f, method) else edge
    }

    /** A focal length is plausible between 0.3x and 4x the image diagonal. */
    private fun plausible(diag: Double, f: Double) =
        abs(f) <= Double.MAX_VALUE && f <= diag * 4.0 && 0.3 * diag <= f

    fun edgeRatio(q: Quad): Double {
        val top = q.tl.dist(q.tr); val bot = q.bl.dist(q.br)
        val left = q.tl.dist(q.bl); val right = q.tr.dist(q.br)
        // E.g. top 300, bottom 320, left 400, right 420 gives 620 / 820 ≈ 0.76.
        return (top + bot) / (left + right)   // mean horizontal side / mean vertical side
    }

    private fun cross(a: DoubleArray, b: DoubleArray) = doubleArrayOf(
        a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0])

    private fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
}
