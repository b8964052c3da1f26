package ma.solutions99.fieldscan.next.core

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Verification of ECDSA P-256 / SHA-256 signatures, plus the raw-key → X.509
 * SubjectPublicKeyInfo wrapping the JVM `KeyFactory` needs.
 */
object ProofCrypto {

    /** Fixed DER prefix of an X.509 SubjectPublicKeyInfo for an EC P-256 key:
     *  SEQUENCE { AlgorithmIdentifier { id-ecPublicKey, prime256v1 },
     *  BIT STRING[0 unused bits, 65 key bytes] } — the 65 raw bytes
     *  (uncompressed point, 0x04 ‖ X ‖ Y) are appended in [publicKey]. */
    private val P256_SPKI_HEADER = byteArrayOf(
        0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(),
        0x3D, 0x02, 0x01, 0x06, 0x08, 0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(),
        0x3D, 0x03, 0x01, 0x07, 0x03, 0x42, 0x00,
    )

    /** Parses a raw P-256 public key (65 bytes uncompressed) into a Java/Android
     *  [PublicKey], wrapping it as X.509 SPKI first. */
    fun publicKey(raw: ByteArray): PublicKey =
        KeyFactory.getInstance("EC")
            .generatePublic(
                X509EncodedKeySpec(P256_SPKI_HEADER + raw),
            )

    /** Extracts the raw 65-byte uncompressed P-256 point from an SPKI DER
     *  encoding (its final 65 bytes: 0x04 ‖ X ‖ Y). */
    fun rawPoint(spki: ByteArray): ByteArray = spki.copyOfRange(spki.size - 65, spki.size)

    /** Verifies an ECDSA-SHA256 signature (ASN.1 DER, java.security's default
     *  "SHA256withECDSA" format) over [data]. */
    fun verify(raw: ByteArray, data: ByteArray, der: ByteArray): Boolean {
        // A new instance is made on every call because Signature objects are stateful and not
        // thread-safe.
        val sig = Signature.getInstance("SHA256withECDSA")
        // The raw key must be exactly 65 bytes, because the header fixes the BIT STRING length at
        // 0x42. Any other length gives a malformed spec, which generatePublic rejects.
        sig.initVerify(publicKey(raw))
        sig.update(data)
        // Returns false for a valid signature that does not match. A badly encoded DER signature
        // throws a SignatureException instead.
        return sig.verify(der)
    }
}
