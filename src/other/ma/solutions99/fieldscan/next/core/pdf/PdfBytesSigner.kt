/*
 * Signs an in-memory PDF by writing the ByteRange into a copy, hashing every byte outside the
 * Contents placeholder with SHA-256, and hex-encoding CMS signed data over that digest into the
 * placeholder; the input array stays unchanged.
 */
package ma.solutions99.fieldscan.next.core.pdf

import java.io.IOException
import ma.solutions99.fieldscan.next.core.hex
import ma.solutions99.fieldscan.next.core.latin1

/**
 * Byte-array variant of [PdfSigner.sign]: patches the [SigSlot] placeholders in a
 * copy of the given PDF bytes and returns the signed PDF as bytes.
 */
object PdfBytesSigner {
    @Throws(IOException::class)
    fun sign(
        pdf: ByteArray,
        slot: SigSlot,
        cert: SignerCert,
        timeMs: Long,
        rsaSign: (ByteArray) -> ByteArray,
    ): ByteArray {
        val contentsStart = slot.contentsAt.toInt()
        val contentsEnd = contentsStart + slot.contentsLen
        val tailStart = contentsEnd
        val tailLen = pdf.size - contentsEnd
        // For example, contentsAt 1000, contentsLen 8194 and a 20000-byte PDF give "0 1000 9194
        // 10806".
        val byteRange = listOf(0, contentsStart, tailStart, tailLen)
        val brString = byteRange.joinToString(" ").padEnd(slot.byteRangeLen, '\u0000')
        // padEnd never shortens, so a ByteRange longer than the slot fails here.
        require(brString.length == slot.byteRangeLen) { "ByteRange does not fit" }
        val patched = pdf.copyOf()
        latin1(brString).copyInto(patched, slot.byteRangeAt.toInt())
        val md = Sha256.Digest()
        // Hashing reads the patched copy, so the digest covers the ByteRange just written.
        md.update(patched, 0, contentsStart)
        md.update(patched, tailStart, tailLen)
        val cms = Cms.signedData(md.digest(), cert, timeMs, rsaSign)
        val hex = cms.joinToString("") { hex(it.toInt() and 0xFF, 2) }
        require(hex.length <= slot.contentsLen - 2) { "Signature too large" }
        // The hex starts one byte into the placeholder, leaving its first and last bytes
        // untouched.
        latin1(hex).copyInto(patched, contentsStart + 1)
        return patched
    }
}
