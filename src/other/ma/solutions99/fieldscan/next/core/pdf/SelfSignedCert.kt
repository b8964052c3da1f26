package ma.solutions99.fieldscan.next.core.pdf

import ma.solutions99.fieldscan.next.core.UtcTime
import ma.solutions99.fieldscan.next.core.latin1

/**
 * Minimal self-signed X.509 v3 certificate builder (DER / ASN.1).
 *
 * Built from the DER primitives [Cms.tlv] / [Cms.oid], plus [UtcTime] for the
 * validity dates. The caller supplies the public key and a signing closure, so
 * the private key never enters this code.
 */
object SelfSignedCert {

    private fun seq(vararg p: ByteArray) = Cms.tlv(0x30, p.fold(ByteArray(0)) { a, b -> a + b })
    private fun utc(ms: Long) = Cms.tlv(0x17, latin1(UtcTime.of(ms).asn1()))

    /** Distinguished Name with a single commonName attribute. */
    fun name(cn: String): ByteArray = seq(
        Cms.tlv(0x31, seq(Cms.oid("2.5.4.3"), Cms.tlv(0x0C, cn.encodeToByteArray()))),
    )

    /** SubjectPublicKeyInfo wrapping a PKCS#1 `RSAPublicKey` DER blob. */
    fun rsaSpki(pkcs1: ByteArray): ByteArray = seq(
        seq(Cms.oid(""), byteArrayOf()),                  // AlgorithmIdentifier
        Cms.tlv(0x03, byteArrayOf(0x00) + pkcs1),         // BIT STRING (0 unused bits)
    )

    /**
     * Build a self-signed cert (issuer == subject == [cn]), signing the
     * TBSCertificate via [sign].
     */
    fun build(
        cn: String,
        spki: ByteArray,
        serial: Long,
        notBeforeMs: Long,
        notAfterMs: Long,
        sign: (ByteArray) -> ByteArray,
    ): SignerCert {
        val sigAlg = seq(Cms.oid(""), byteArrayOf())
        // INTEGER serial — minimal two's-complement (positive).
        val serialBytes = ByteArray(8) { ((serial ushr (56 - 8 * it)) and 0xFF).toByte() }
        val trimmed = serialBytes.dropWhile { it == 0.toByte() }
        var ser = trimmed.toByteArray()
        if (ser.isEmpty() || ser[0] < 0) ser = byteArrayOf(0) + ser                 // keep positive
        val name = name(cn)
        val version = Cms.tlv(0xA0, Cms.tlv(0x02, byteArrayOf(2)))                 // [0] EXPLICIT INTEGER v3
        val serialField = Cms.tlv(0x02, ser)
        val validity = seq(utc(notBeforeMs), utc(notAfterMs))
        val tbs = seq(version, serialField, sigAlg, name, validity, name, spki)
        val cert = seq(tbs, sigAlg, Cms.tlv(0x03, byteArrayOf(0x00) + sign(tbs)))
        return SignerCert(cert, name, ser)
    }
}
