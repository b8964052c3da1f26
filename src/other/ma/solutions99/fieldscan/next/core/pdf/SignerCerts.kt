/*
 * Packs an X509Certificate into a SignerCert from its DER encoding, encoded issuer name and
 * two's-complement serial number bytes.
 */
package ma.solutions99.fieldscan.next.core.pdf

import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate

@Throws(CertificateEncodingException::class)
fun X509Certificate.toSignerCert(): SignerCert {
    return SignerCert(encoded, issuerX500Principal.encoded, serialNumber.toByteArray())
}
