package ma.solutions99.fieldscan.next.core.learned

import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.imaging.Raster

/**
 * Corner-heatmap station (pure JVM): float-CHW preprocess (area-average
 * downsample, /255), postprocess with connected-blob extraction.
 * Inference is injected as a HeatmapRunner.
 */
object LearnedCorners {

    /** Channel order of the built input. */
    enum class Order { BGR, RGB }

    const val INPUT = 256
    const val HEAT = 128
    const val THRESHOLD = 0.3f

    /**
     * Raster -> FloatArray(3*INPUT*INPUT) CHW; channel 0/1/2 follow the
     * order (RGB by default). Area-average downsample + /255.
     */
    fun preprocess(src: Raster, order: Order = Order.RGB): FloatArray {
        val out = FloatArray(3 * INPUT * INPUT)
        // Source pixels per output cell. Example: width 1024 gives sx = 4, so each cell averages 4
        // columns.
        val sx = src.width.toDouble() / INPUT
        val sy = src.height.toDouble() / INPUT
        val plane = INPUT * INPUT
        for (oy in 0 until INPUT) {
            val y0 = (oy * sy).toInt()
            // maxOf keeps at least one source row when the source is smaller than INPUT, so n is
            // never 0. Example: height 128, sy = 0.5, oy = 3 gives y0 = 1, y1 = 2.
            val y1 = maxOf(y0 + 1, ((oy + 1) * sy).toInt()).coerceAtMost(src.height)
            for (ox in 0 until INPUT) {
                val x0 = (ox * sx).toInt()
                val x1 = maxOf(x0 + 1, ((ox + 1) * sx).toInt()).coerceAtMost(src.width)
                var rs = 0; var gs = 0; var bs = 0; var n = 0
                for (yy in y0 until y1) for (xx in x0 until x1) {
                    val c = src[xx, yy]
                    // Packed ARGB int; alpha is ignored.
                    rs += (c shr 16) and 0xFF; gs += (c shr 8) and 0xFF; bs += c and 0xFF; n++
                }
                val r = rs / (255f * n)
                val g = gs / (255f * n)
                val b = bs / (255f * n)
                // Planar CHW: channel k of this cell sits at k*plane + idx.
                val idx = oy * INPUT + ox
                if (order == Order.BGR) { out[idx] = b; out[plane + idx] = g; out[2 * plane + idx] = r }
                else { out[idx] = r; out[plane + idx] = g; out[2 * plane + idx] = b }
            }
        }
        return out
    }

    /**
     * FloatArray(4*HEAT*HEAT) -> LearnedProposal?.
     * Per-channel largest connected blob over heat >= THRESHOLD: center =
     * the heat-weighted centroid of the blob, peak = the blob's max heat.
     * Null if a channel has no blob, or the corners are not convex.
     */
    fun postprocess(heat: FloatArray): LearnedProposal? {
        require(heat.size == 4 * HEAT * HEAT) { "unexpected heatmap size ${heat.size}" }
        val pts = ArrayList<Pt>(4)
        val peaks = ArrayList<Double>(4)
        val areas = ArrayList<Int>(4)
        repeat(4) { c ->
            val blob = largestBlob(heat, c * HEAT * HEAT) ?: return null
            // +0.5 moves to the cell centre before normalizing to 0..1. Example: cx = 63.5 gives
            // 64/128 = 0.5.
            pts += Pt((blob.cx + 0.5) / HEAT, (blob.cy + 0.5) / HEAT)
            peaks += blob.peak.toDouble()
            areas += blob.area
        }
        val quad = Quad.ordered(pts)
        if (!quad.isConvex()) return null
        return LearnedProposal(quad, peaks, areas)
    }

    private class Blob(val cx: Double, val cy: Double, val peak: Float, val area: Int)

    /** 4-connectivity components over one channel; largest by pixel count. */
    private fun largestBlob(h: FloatArray, off: Int): Blob? {
        val n = HEAT * HEAT
        /**
         * Marks start at 1, so 0 always means unvisited.
         */
        val seen = IntArray(n)
        /**
         * A cell is marked when enqueued, so each enters at most once and n slots suffice.
         */
        val queue = IntArray(n)
        var mark = 0
        var best: Blob? = null
        for (start in 0 until n) {
            if (h[off + start] < THRESHOLD || seen[start] != 0) continue
            mark++
            var tail = 0
            queue[tail++] = start; seen[start] = mark
            var sumW = 0.0; var sumX = 0.0; var sumY = 0.0; var peak = 0f
            var head = 0
            while (head < tail) {
                val i = queue[head++]
                val v = h[off + i]
                val x = i % HEAT; val y = i / HEAT
                sumW += v; sumX += x * v; sumY += y * v
                if (v > peak) peak = v
                if (x > 0 && h[off + i - 1] >= THRESHOLD && seen[i - 1] == 0) { seen[i - 1] = mark; queue[tail++] = i - 1 }
                if (x < HEAT - 1 && h[off + i + 1] >= THRESHOLD && seen[i + 1] == 0) { seen[i + 1] = mark; queue[tail++] = i + 1 }
                if (y > 0 && h[off + i - HEAT] >= THRESHOLD && seen[i - HEAT] == 0) { seen[i - HEAT] = mark; queue[tail++] = i - HEAT }
                if (y < HEAT - 1 && h[off + i + HEAT] >= THRESHOLD && seen[i + HEAT] == 0) { seen[i + HEAT] = mark; queue[tail++] = i + HEAT }
            }
            // tail equals the blob's pixel count. Strict > keeps the earliest blob in scan order
            // on ties. sumW > 0 because every member is >= THRESHOLD.
            if (best == null || tail > best.area) best = Blob(sumX / sumW, sumY / sumW, peak, tail)
        }
        return best
    }

    /** preprocess -> runner -> postprocess; null when the runner returns none or the result is rejected. */
    fun propose(src: Raster, runner: HeatmapRunner, order: Order = Order.RGB): LearnedProposal? {
        val out = runner.run(preprocess(src, order)) ?: return null
        return postprocess(out)
    }
}
