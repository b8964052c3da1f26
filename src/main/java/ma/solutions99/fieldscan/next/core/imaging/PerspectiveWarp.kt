package ma.solutions99.fieldscan.next.core.imaging

import kotlin.math.floor
import kotlin.math.roundToInt
import ma.solutions99.fieldscan.next.core.geometry.Homography
import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.model.Recipes

/**
 * Corrected-output size + warp. The output aspect comes from metric
 * reconstruction (a fronto-parallel crop) when the source size is known.
 */
object PerspectiveWarp {
    const val MIN_SIDE = 16
    const val MAX_SIDE = 6000

    fun outputSize(q: Quad, maxSide: Int, srcW: Int = 0, srcH: Int = 0, focal35mm: Double? = null): Pair<Int, Int> {
        // Each side is the mean of its two opposite edges. These sizes are used as they are when
        // the source size is unknown.
        var w = (q.tl.dist(q.tr) + q.bl.dist(q.br)) / 2.0
        var h = (q.tl.dist(q.bl) + q.tr.dist(q.br)) / 2.0
        if (srcW > 0 && srcH > 0) {
            val a = MetricAspect.estimate(q, srcW, srcH, focal35mm?.let { MetricAspect.focalPxFrom35mm(it, srcW, srcH) }).aspect
            val long = maxOf(w, h)
            // Keep the longer measured side and derive the other from the metric aspect. For
            // example, 800×600 with aspect 1.5 gives 800×533.
            if (a >= 1.0) { w = long; h = long / a } else { h = long; w = long * a }
        }
        // This only shrinks, never enlarges. A 5200-pixel long side with maxSide 2600 gives scale
        // 2 and halves both sides.
        val scale = maxOf(w, h) / maxSide
        if (scale > 1) {
            w /= scale
            h /= scale
        }
        // Clamped to at least 1, so a degenerate quad still gives a non-empty raster.
        return Pair(maxOf(1, w.roundToInt()), maxOf(1, h.roundToInt()))
    }

    /**
     * Warp `src` to a fronto-parallel corrected image. The quad is normalized
     * (0..1) off the source; it's mapped to pixel space, the
     * output→source homography (pixel, output centres) is derived, then each
     * output pixel is bilinear-sampled from `src`.
     *
     * When [curves] is non-straight the destination is mapped through the
     * Coons transfinite patch instead.
     */
    fun warp(src: Raster, quad: Quad, maxSide: Int = 2600, focal35mm: Double? = null, curves: EdgeCurves? = null): Raster {
        if (curves == null || curves.isStraight) {
            require(maxSide in MIN_SIDE..MAX_SIDE) { "maxSide $maxSide out of range" }
            require(src.width > 0 && src.height > 0) { "Empty source image" }
            require(Recipes.isValidQuad(quad)) { "Invalid crop outline" }
            val c = quad.map { Pt(it.x * src.width, it.y * src.height) }
            val (ow, oh) = outputSize(c, maxSide, src.width, src.height, focal35mm)

            val srcQuad = listOf(
                Pt(0.0, 0.0),
                Pt(ow.toDouble(), 0.0),
                Pt(ow.toDouble(), oh.toDouble()),
                Pt(0.0, oh.toDouble()),
            )
            // The output rectangle's corners must pair with c.points in the same order, so the
            // matrix sends each output position to its spot in the source.
            val h = Homography.fromPoints(srcQuad, c.points)   // output → source
            val out = Raster(ow, oh)
            val sw = src.width; val sh = src.height; val sp = src.pixels
            for (y in 0 until oh) {
                val vy = y + 0.5
                for (x in 0 until ow) {
                    val vx = x + 0.5
                    val den = h.m[6] * vx + h.m[7] * vy + h.m[8]
                    // Output pixel centres sit at x + 0.5. Subtracting 0.5 puts the source
                    // position on the grid where pixel i is centred at i, which the bilinear
                    // indices assume.
                    val sx = (h.m[0] * vx + h.m[1] * vy + h.m[2]) / den - 0.5
                    val sy = (h.m[3] * vx + h.m[4] * vy + h.m[5]) / den - 0.5
                    // Clamping the corner indices and the fractions makes positions outside the
                    // source repeat its edge pixels instead of leaving the array.
                    val x0 = sx.toInt().coerceIn(0, sw - 1)
                    val y0 = sy.toInt().coerceIn(0, sh - 1)
                    val x1 = minOf(x0 + 1, sw - 1)
                    val y1 = minOf(y0 + 1, sh - 1)
                    val fx = (sx - x0).coerceIn(0.0, 1.0)
                    val fy = (sy - y0).coerceIn(0.0, 1.0)
                    val v00 = sp[y0 * sw + x0]; val v10 = sp[y0 * sw + x1]
                    val v01 = sp[y1 * sw + x0]; val v11 = sp[y1 * sw + x1]
                    out.pixels[y * ow + x] = lerp4(v00, v10, v01, v11, fx, fy)
                }
            }
            return out
        }

        // Curved edges: each output position goes through the Coons patch,
        // then through the unit-square → source homography.
        require(maxSide in MIN_SIDE..MAX_SIDE) { "maxSide $maxSide out of range" }
        require(src.width > 0 && src.height > 0) { "Empty source image" }
        require(Recipes.isValidQuad(quad)) { "Invalid crop outline" }
        require(EdgeCurves.validFor(quad, curves)) { "Invalid curved edges" }
        val c = quad.map { Pt(it.x * src.width, it.y * src.height) }
        val (ow, oh) = outputSize(c, maxSide, src.width, src.height, focal35mm)
        val srcFromUnit = EdgeCurves.unitToSource(c)   // unit → source pixels (for sampling)

        val out = Raster(ow, oh)
        val sw = src.width; val sh = src.height; val sp = src.pixels
        for (y in 0 until oh) {
            // u and v sample pixel centres, so they stay strictly inside 0..1.
            val v = (y + 0.5) / oh
            for (x in 0 until ow) {
                val u = (x + 0.5) / ow
                val p = EdgeCurves.coons(curves, u, v)              // point on the curved patch
                val den = srcFromUnit.m[6] * p.x + srcFromUnit.m[7] * p.y + srcFromUnit.m[8]
                val sx = ((srcFromUnit.m[0] * p.x + srcFromUnit.m[1] * p.y + srcFromUnit.m[2]) / den) - 0.5
                val sy = ((srcFromUnit.m[3] * p.x + srcFromUnit.m[4] * p.y + srcFromUnit.m[5]) / den) - 0.5
                val x0 = sx.toInt().coerceIn(0, sw - 1);   val y0 = sy.toInt().coerceIn(0, sh - 1)
                val x1 = minOf(x0 + 1, sw - 1);             val y1 = minOf(y0 + 1, sh - 1)
                val fx = (sx - x0).coerceIn(0.0, 1.0); val fy = (sy - y0).coerceIn(0.0, 1.0)
                out.pixels[y * ow + x] = lerp4(
                    sp[y0 * sw + x0], sp[y0 * sw + x1], sp[y1 * sw + x0], sp[y1 * sw + x1], fx, fy,
                )
            }
        }
        return out
    }

    /**
     * Bicubic (Catmull-Rom) sample of [px] ([w]×[h], ARGB) at ([x], [y]), pixel i centred at i;
     * positions past the borders repeat the edge pixels.
     */
    fun sampleCubic(px: IntArray, w: Int, h: Int, x: Double, y: Double): Int {
        val ix = floor(x).toInt(); val iy = floor(y).toInt()
        val fx = x - ix; val fy = y - iy
        var r = 0.0; var g = 0.0; var b = 0.0
        for (j in 0..3) {
            val row = (iy - 1 + j).coerceIn(0, h - 1) * w
            val ky = cubic(fy, j)
            for (i in 0..3) {
                val c = px[row + (ix - 1 + i).coerceIn(0, w - 1)]
                val k = cubic(fx, i) * ky
                r += k * ((c shr 16) and 0xff); g += k * ((c shr 8) and 0xff); b += k * (c and 0xff)
            }
        }
        return Raster.argb(r.roundToInt(), g.roundToInt(), b.roundToInt())
    }

    /** Catmull-Rom weight of tap [i] (0..3, at offsets -1..2) for fraction [t]. */
    private fun cubic(t: Double, i: Int): Double {
        val t2 = t * t; val t3 = t2 * t
        return when (i) {
            0 -> -0.5 * t3 + t2 - 0.5 * t
            1 -> 1.5 * t3 - 2.5 * t2 + 1
            2 -> -1.5 * t3 + 2 * t2 + 0.5 * t
            else -> 0.5 * t3 - 0.5 * t2
        }
    }

    /** Bilinear blend of one channel across the 4 neighbours. */
    private fun lerpChannel(v00: Int, fx: Double, fy: Double, v10: Int, v01: Int, v11: Int, shift: Int): Int {
        val a = (v00 shr shift) and 0xff
        val b = (v10 shr shift) and 0xff
        val c = (v01 shr shift) and 0xff
        val d = (v11 shr shift) and 0xff
        // The four weights sum to 1, so inputs in 0..255 give a result in 0..255.
        return (a * (1 - fx) * (1 - fy) + b * fx * (1 - fy) + c * (1 - fx) * fy + d * fx * fy).roundToInt()
    }

    /**
     * Alpha is not blended. Raster.argb makes every output pixel opaque.
     */
    private fun lerp4(v00: Int, v10: Int, v01: Int, v11: Int, fx: Double, fy: Double): Int =
        Raster.argb(
            lerpChannel(v00, fx, fy, v10, v01, v11, 16),
            lerpChannel(v00, fx, fy, v10, v01, v11, 8),
            lerpChannel(v00, fx, fy, v10, v01, v11, 0),
        )
}
