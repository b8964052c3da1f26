package ma.solutions99.fieldscan.next.core.pdf

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Date
import java.util.Locale

/**
 * Byte-level PDF signature finaliser. Patches the reserved placeholders of a
 * prepared PDF file (see [SigSlot]) and writes the signed bytes in place:
 *  1. ByteRange → the two byte spans around the Contents placeholder;
 *  2. digest ← SHA-256 over exactly those ranges;
 *  3. CMS signed data ([Cms]) over the digest, hex-encoded into the placeholder.
 */
object PdfSigner {

    /**
     * @param file the prepared PDF (it is modified in place).
     * @param slot placeholder byte offsets within [file].
     * @param cert the signer's certificate.
     * @param time signing time passed to the CMS builder.
     * @param rsaSign signing closure handed to the CMS builder.
     */
    fun sign(
        file: File,
        slot: SigSlot,
        cert: X509Certificate,
        time: Date = Date(),
        rsaSign: (ByteArray) -> ByteArray,
    ) {
        RandomAccessFile(file, "").use { raf ->
            val total = raf.length()
            val cStart = slot.contentsAt
            val cEnd = slot.contentsAt + slot.contentsLen
            // 1. ByteRange
            val byteRange = listOf(0L, cStart, cEnd, total - cEnd)
            val brStr = byteRange.joinToString(" ").padEnd(slot.byteRangeLen, '\u0000')
            require(brStr.length == slot.byteRangeLen) { "ByteRange does not fit" }
            raf.seek(slot.byteRangeAt)
            raf.write(brStr.toByteArray(Charsets.US_ASCII))

            // 2. hash the two ranges
            val md = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(64 * 1024)
            fun hashRange(from: Long, length: Long) {
                raf.seek(from)
                var remaining = length
                while (remaining > 0) {
                    val n = raf.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                    require(n > 0)
                    md.update(buf, 0, n)
                    remaining -= n
                }
            }
            hashRange(0L, cStart)
            hashRange(cEnd, total - cEnd)

            // 3. CMS → hex into the placeholder, after its first byte
            val cms = Cms.signedData(md.digest(), cert.toSignerCert(), time.time, rsaSign)
            val hex = cms.joinToString("") { String.format(Locale.ROOT, "", it.toInt() and 0xFF) }
            require(hex.length <= slot.contentsLen - 2) {
                "Signature too large (${hex.length} hex)"
            }
            raf.seek(cStart + 1)
            raf.write(hex.toByteArray(Charsets.US_ASCII))
        }
    }
}
