package ma.solutions99.fieldscan.next.core.imaging

/**
 * A pure-Kotlin (non-Android) ARGB pixel buffer for the image pipeline.
 */
class Raster(
    val width: Int,
    val height: Int,
    val pixels: IntArray = IntArray(width * height),  // ARGB, row-major
) {
    init {
        // Rejects a passed-in buffer whose length does not match width × height.
        require(pixels.size == width * height)
    }

    operator fun get(x: Int, y: Int): Int = pixels[y * width + x]
    operator fun set(x: Int, y: Int, v: Int) { pixels[y * width + x] = v }

    /** Rec.601 luminance per pixel, 0..255 — for a grayscale pass. */
    fun luma(): FloatArray =
        FloatArray(pixels.size) { lumaOf(pixels[it]) }

    companion object {
        /**
         * Channels are clamped to 0..255, and alpha is always 0xFF.
         */
        fun argb(r: Int, g: Int, b: Int): Int =
            (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

        fun lumaOf(c: Int): Float {
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            // The weights sum to 1, so the result stays within 0..255. Alpha is ignored.
            return 0.299f * r + 0.587f * g + 0.114f * b
        }

        fun gray(v: Int): Int = argb(v, v, v)
    }
}
