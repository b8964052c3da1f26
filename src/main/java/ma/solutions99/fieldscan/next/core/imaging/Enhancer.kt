package ma.solutions99.fieldscan.next.core.imaging

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Renders a page's look, then its adjustments. The looks work against the paper level (a smooth
 * map of the brightest local tone), so shadows and uneven light flatten out:
 * ORIGINAL as captured; CLEAN lifts the paper to white and keeps colour; GRAYSCALE is the flattened
 * luma; BLACK_WHITE keeps as black what is clearly darker than its paper; VIVID is CLEAN with richer
 * colour and a crisp white paper. The input raster is never changed.
 */
object Enhancer {

    /** Level the paper is lifted to. */
    private const val WHITE = 250f

    /** Ink is darker than this share of its paper level (BLACK_WHITE). */
    private const val INK = 0.75f

    fun apply(raster: Raster, enhancement: Enhancement, adjustments: Adjustments = Adjustments.NEUTRAL): Raster {
        val look = when (enhancement) {
            Enhancement.ORIGINAL -> raster
            Enhancement.CLEAN -> flattened(raster) { r, g, b, _ -> Raster.argb(r, g, b) }
            Enhancement.GRAYSCALE -> flattened(raster) { _, _, _, l -> Raster.gray(l) }
            Enhancement.BLACK_WHITE -> {
                val paper = paper(raster)
                Raster(raster.width, raster.height, IntArray(raster.pixels.size) {
                    if (Raster.lumaOf(raster.pixels[it]) < paper[it] * INK) Raster.gray(0) else Raster.gray(255)
                })
            }
            Enhancement.VIVID -> flattened(raster) { r, g, b, l ->
                // Chroma 1.4×, then levels 20..230 so the paper clips to white.
                fun ch(c: Int) = ((l + (c - l) * 1.4f - 20f) * 255f / 210f).toInt()
                Raster.argb(ch(r), ch(g), ch(b))
            }
        }
        val a = adjustments.clamped()
        if (a.isNeutral) return look
        return adjusted(look, a, sharpen = enhancement != Enhancement.BLACK_WHITE)
    }

    /** Each pixel divided by its paper level: channels and luma lifted so the paper reads [WHITE]. */
    private inline fun flattened(src: Raster, px: (Int, Int, Int, Int) -> Int): Raster {
        val paper = paper(src)
        val out = Raster(src.width, src.height)
        for (i in src.pixels.indices) {
            val c = src.pixels[i]
            val gain = WHITE / paper[i].coerceAtLeast(40f)
            val r = (((c shr 16) and 0xFF) * gain).toInt().coerceAtMost(255)
            val g = (((c shr 8) and 0xFF) * gain).toInt().coerceAtMost(255)
            val b = ((c and 0xFF) * gain).toInt().coerceAtMost(255)
            out.pixels[i] = px(r, g, b, (Raster.lumaOf(c) * gain).toInt().coerceAtMost(255))
        }
        return out
    }

    /**
     * Paper level per pixel: the brightest luma of each cell (1/32 of the long side), widened over
     * two cells around so text and marks take their surroundings' paper, smoothed and bilinearly
     * spread back to full size.
     */
    internal fun paper(src: Raster): FloatArray {
        val w = src.width
        val h = src.height
        val cell = maxOf(1, maxOf(w, h) / 32)
        val gw = (w + cell - 1) / cell
        val gh = (h + cell - 1) / cell
        val top = FloatArray(gw * gh)
        for (y in 0 until h) for (x in 0 until w) {
            val i = (y / cell) * gw + x / cell
            val l = Raster.lumaOf(src.pixels[y * w + x])
            if (l > top[i]) top[i] = l
        }
        val wide = FloatArray(gw * gh) { i ->
            val cx = i % gw; val cy = i / gw
            var m = 0f
            for (yy in maxOf(0, cy - 2)..minOf(gh - 1, cy + 2)) for (xx in maxOf(0, cx - 2)..minOf(gw - 1, cx + 2)) {
                m = maxOf(m, top[yy * gw + xx])
            }
            m
        }
        val grid = boxBlur(wide, gw, gh, 1)
        val out = FloatArray(w * h)
        for (y in 0 until h) {
            val gy = ((y + 0.5f) / cell - 0.5f).coerceIn(0f, gh - 1f)
            val y0 = gy.toInt(); val y1 = minOf(y0 + 1, gh - 1); val fy = gy - y0
            for (x in 0 until w) {
                val gx = ((x + 0.5f) / cell - 0.5f).coerceIn(0f, gw - 1f)
                val x0 = gx.toInt(); val x1 = minOf(x0 + 1, gw - 1); val fx = gx - x0
                val t = grid[y0 * gw + x0] * (1 - fx) + grid[y0 * gw + x1] * fx
                val b = grid[y1 * gw + x0] * (1 - fx) + grid[y1 * gw + x1] * fx
                out[y * w + x] = t * (1 - fy) + b * fy
            }
        }
        return out
    }

    /**
     * Brightness (±1 shifts by half the range), contrast around mid-gray (−1 flat, +1 triples),
     * hue (degrees, rotated in YIQ), saturation (−1 gray, +1 doubles chroma), then sharpness
     * (unsharp mask, amount up to 2).
     */
    private fun adjusted(src: Raster, a: Adjustments, sharpen: Boolean): Raster {
        val shift = (a.brightness * 128).toFloat()
        val k = (if (a.contrast >= 0) 1 + 2 * a.contrast else 1 + a.contrast).toFloat()
        val rad = Math.toRadians(a.hue)
        val hc = cos(rad).toFloat(); val hs = sin(rad).toFloat()
        val sat = (1 + a.saturation).toFloat()
        val n = src.pixels.size
        val rr = FloatArray(n); val gg = FloatArray(n); val bb = FloatArray(n)
        for (p in 0 until n) {
            val c = src.pixels[p]
            var r = (((c shr 16) and 0xFF) + shift - 128f) * k + 128f
            var g = (((c shr 8) and 0xFF) + shift - 128f) * k + 128f
            var b = ((c and 0xFF) + shift - 128f) * k + 128f
            // YIQ: rotate the chroma plane by the hue, scale it by the saturation.
            val y = 0.299f * r + 0.587f * g + 0.114f * b
            val i0 = 0.596f * r - 0.274f * g - 0.322f * b
            val q0 = 0.211f * r - 0.523f * g + 0.312f * b
            val i = (i0 * hc - q0 * hs) * sat
            val q = (i0 * hs + q0 * hc) * sat
            r = y + 0.956f * i + 0.621f * q
            g = y - 0.272f * i - 0.647f * q
            b = y - 1.106f * i + 1.703f * q
            rr[p] = r.coerceIn(0f, 255f); gg[p] = g.coerceIn(0f, 255f); bb[p] = b.coerceIn(0f, 255f)
        }
        val w = src.width; val h = src.height
        if (sharpen && a.sharpness > 0) {
            val amt = (2 * a.sharpness).toFloat()
            for (ch in arrayOf(rr, gg, bb)) {
                val blur = boxBlur(ch, w, h, 1)
                for (p in 0 until n) ch[p] = ch[p] + amt * (ch[p] - blur[p])
            }
        }
        return Raster(w, h, IntArray(n) { Raster.argb(rr[it].roundToInt(), gg[it].roundToInt(), bb[it].roundToInt()) })
    }
}
