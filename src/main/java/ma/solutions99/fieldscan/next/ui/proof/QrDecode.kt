package ma.solutions99.fieldscan.next.ui.proof

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Decodes a QR code out of a grayscale frame (a luminance plane). First at full
 * resolution, then, if needed, at reduced resolutions (1/2 and 1/3) obtained by
 * averaging blocks of pixels.
 */
object QrDecode {
    private val hints: Map<DecodeHintType, Boolean> =
        mapOf(
            // Slower but more thorough search.
            DecodeHintType.TRY_HARDER to true,
        )

    /**
     * The raw payload (byte segments if present, otherwise the text as
     * ISO-8859-1), or null if there's no QR. [reader] may be reused between
     * calls (it is reset after every pass).
     */
    fun payload(
        luma: ByteArray,
        rowStride: Int,
        width: Int,
        height: Int,
        reader: QRCodeReader = QRCodeReader(),
    ): ByteArray? {
        // The full-resolution pass runs first; downscaled passes only run if it finds nothing.
        decodeOnce(luma, rowStride, width, height, reader)?.let { return it }
        // Downscale by averaging den×den blocks, stopping once the image gets too small.
        for (den in intArrayOf(2, 3)) {
            val w = width / den
            val h = height / den
            // A 640×480 frame gives 320×240 at den 2 and 213×160 at den 3. Break rather than
            // continue, because den 3 is always smaller.
            if (w < 100 || h < 100) break
            val crop = ByteArray(w * h)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    var acc = 0
                    for (dy in 0 until den) {
                        // Source rows are addressed through rowStride, so row padding is skipped.
                        // Leftover rows and columns past w*den are dropped.
                        val off = (y * den + dy) * rowStride + x * den
                        // Mask to 0..255, because Kotlin bytes are signed.
                        for (dx in 0 until den) acc += luma[off + dx].toInt() and 0xFF
                    }
                    // The mean stays in 0..255, so toByte keeps the unsigned bit pattern.
                    crop[y * w + x] = (acc / (den * den)).toByte()
                }
            }
            // The downscaled buffer is tightly packed, so its row stride equals w.
            decodeOnce(crop, w, w, h, reader)?.let { return it }
        }
        return null
    }

    private fun decodeOnce(
        luma: ByteArray,
        rowStride: Int,
        width: Int,
        height: Int,
        reader: QRCodeReader,
    ): ByteArray? =
        try {
            // The whole frame is used, with no crop offset and no horizontal flip.
            val source = PlanarYUVLuminanceSource(luma, rowStride, height, 0, 0, width, height, false)
            val result = reader.decode(BinaryBitmap(HybridBinarizer(source)), hints)
            // Raw byte segments take priority over re-encoding the decoded text.
            val meta = result.resultMetadata?.get(ResultMetadataType.BYTE_SEGMENTS)
            if (meta is List<*>) {
                var joined = ByteArray(0)
                @Suppress("UNCHECKED_CAST")
                for (seg in meta as List<ByteArray>) joined += seg
                joined
            } else {
                // ISO-8859-1 maps each char below 256 to exactly one byte.
                result.text.toByteArray(Charsets.ISO_8859_1)
            }
        } catch (e: Exception) {
            null
        } finally {
            // The reader may be reused by the caller, so reset it after every attempt.
            reader.reset()
        }
}
