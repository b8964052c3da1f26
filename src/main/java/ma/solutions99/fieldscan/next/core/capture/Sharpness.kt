package ma.solutions99.fieldscan.next.core.capture

import ma.solutions99.fieldscan.next.core.imaging.Raster

/**
 * Per-frame sharpness signal.
 */
object Sharpness {
    /**
     * Variance of the 4-neighbour Laplacian over the central 60% of the frame —
     * the classic "is this picture in focus" score.
     */
    fun laplacianVariance(img: Raster): Double {
        val w = img.width; val h = img.height
        val l = img.luma()
        // Clamping to 1 and w-2 (h-2 below) keeps the neighbours i±1 and i±w inside the buffer.
        val x0 = (w * 0.2).toInt().coerceAtLeast(1)
        val x1 = (w * 0.8).toInt().coerceAtMost(w - 2)
        val y0 = (h * 0.2).toInt().coerceAtLeast(1)
        val y1 = (h * 0.8).toInt().coerceAtMost(h - 2)
        var sum = 0.0
        var sq = 0.0
        var n = 0
        for (y in y0..y1) for (x in x0..x1) {
            val i = y * w + x
            val lap = (l[i - 1] + l[i + 1] + l[i - w] + l[i + w] - 4 * l[i]).toDouble()
            sum += lap
            sq += lap * lap
            n++
        }
        // An empty range on a tiny frame scores 0.
        if (n == 0) return 0.0
        val mean = sum / n
        // Population variance, computed as E[x²] - mean².
        return sq / n - mean * mean
    }
}
