/*
 * Three standalone raster helpers: a separable box blur over a float plane such as the output of
 * `luma()`, an area-averaging downscale, and an exact quarter-turn rotation. Blur always allocates
 * new arrays, while `downscaled` and `rotated` return the receiver itself when there is nothing to
 * do.
 */
package ma.solutions99.fieldscan.next.core.imaging

import kotlin.math.max
import kotlin.math.min

/** Separable box blur using running sums (horizontal, then vertical pass). */
fun boxBlur(src: FloatArray, w: Int, h: Int, r: Int): FloatArray {
    val out = FloatArray(w * h)
    val tmp = FloatArray(w * h)
    // horizontal
    for (y in 0 until h) {
        var sum = 0f; var l = 0; var rgt = -1
        val row = y * w
        for (x in 0 until w) {
            val nr = min(w - 1, x + r)
            val nl = max(0, x - r)
            // The window [l, rgt] is clamped to the row and divided by its real size, so edges
            // average fewer samples: with w=5, r=1 and x=0 it covers 0..1 and divides by 2.
            while (rgt < nr) { rgt++; sum += src[row + rgt] }
            while (l < nl) { sum -= src[row + l]; l++ }
            tmp[row + x] = sum / (rgt - l + 1)
        }
    }
    // vertical
    for (x in 0 until w) {
        var sum = 0f; var t = 0; var b = -1
        for (y in 0 until h) {
            val nb = min(h - 1, y + r)
            val nt = max(0, y - r)
            while (b < nb) { b++; sum += tmp[b * w + x] }
            while (t < nt) { sum -= tmp[t * w + x]; t++ }
            out[y * w + x] = sum / (b - t + 1)
        }
    }
    return out
}

@JvmName("boxBlurOf") fun FloatArray.boxBlur(w: Int, h: Int, r: Int): FloatArray = boxBlur(this, w, h, r)

/**
 * Area-resample a raster so its longest side is ≤ [maxSide].
 */
fun Raster.downscaled(maxSide: Int): Raster {
    val scale = maxOf(width, height).toDouble() / maxSide
    if (scale <= 1.0) return this
    val nw = maxOf(1, (width / scale).toInt())
    val nh = maxOf(1, (height / scale).toInt())
    val out = Raster(nw, nh)
    for (y in 0 until nh) {
        // `sy1` is forced past `sy0` so every block holds at least one pixel and `n` is never
        // zero. With scale 2.5, row 0 averages source rows 0..1 and row 1 averages rows 2..4.
        val sy0 = (y * scale).toInt(); val sy1 = minOf(height, max(((y + 1) * scale).toInt(), sy0 + 1))
        for (x in 0 until nw) {
            val sx0 = (x * scale).toInt(); val sx1 = minOf(width, max(((x + 1) * scale).toInt(), sx0 + 1))
            var r = 0; var g = 0; var b = 0; var n = 0
            for (yy in sy0 until sy1) for (xx in sx0 until sx1) {
                val c = get(xx, yy)
                r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF; n++
            }
            out.set(x, y, Raster.argb(r / n, g / n, b / n))
        }
    }
    return out
}

/**
 * Rotate a raster by [quarterTurns] × 90° clockwise (pure, exact — no resample).
 */
fun Raster.rotated(quarterTurns: Int): Raster {
    // This wraps any count into 0..3, so -1 becomes 3, a 270° clockwise turn.
    val q = ((quarterTurns % 4) + 4) % 4
    if (q == 0) return this
    val nw = if (q % 2 == 1) height else width
    val nh = if (q % 2 == 1) width else height
    val out = Raster(nw, nh)
    for (y in 0 until height) for (x in 0 until width) {
        val c = get(x, y)
        when (q) {
            1 -> out.set(height - 1 - y, x, c)          // 90° CW
            2 -> out.set(width - 1 - x, height - 1 - y, c)  // 180°
            else -> out.set(y, width - 1 - x, c)        // 270° CW
        }
    }
    return out
}
