package ma.solutions99.fieldscan.next.core.pdf

/**
 * The signer certificate material the CMS builder needs, e.g. built via
 * `X509Certificate.toSignerCert()` or [SelfSignedCert.build].
 *
 * - [der]         DER-encoded certificate.
 * - [issuerDer]   DER-encoded issuer Name of that certificate.
 * - [serial]      Certificate serial number as big-endian INTEGER content bytes.
 */
class SignerCert(
    val der: ByteArray,
    val issuerDer: ByteArray,
    val serial: ByteArray,
)
